/*
 * Composes the ticket info block and its visible event timeline. When an attachment is selected,
 * it also shows a photo preview whose close action clears that selection.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketSummary

@Composable
internal fun LazyItemScope.TicketInfoItem(
    ticket: TicketSummary,
    displayDescription: String,
    visibleEvents: List<TicketEvent>,
    selectedAttachmentPath: MutableState<String?>,
) {
    TicketInfoSection(ticket, displayDescription)

    TicketVisibleTimelineSection(visibleEvents)

    if (selectedAttachmentPath.value != null) {
        TicketSelectedPhotoPreviewSection(
            attachmentPath = selectedAttachmentPath.value.orEmpty(),
            onClose = { selectedAttachmentPath.value = null }
        )
    }
}
