/*
 * Draws one ticket as a card, top to bottom: the address as a title, the status badge on the
 * right, the description with phone links, call recordings, then one line of text per visible
 * event. An event with an attachment path also gets a button that writes that path into a state
 * holder owned by the caller.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketSummary

/**
 * The description and event list come already chosen by the caller, so this function only lays
 * them out and does no filtering of ticket data itself.
 */
@Composable
private fun TicketItem(
    ticket: TicketSummary,
    displayDescription: String,
    visibleEvents: List<TicketEvent>,
    selectedAttachmentPath: MutableState<String?>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(ticket.address, style = MaterialTheme.typography.titleMedium)
            // Arrangement.End in a full-width row keeps the badge at the right edge, whatever its
            // width.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TicketStatusBadge(ticket.status)
            }
            TicketDescriptionWithPhoneLinks(
                displayDescription,
                Modifier.padding(top = 8.dp)
            )
            TicketCallRecordings(ticket)
            // The spacer is added only when there are events, so a ticket with none ends right
            // after the recordings.
            if (visibleEvents.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                visibleEvents.forEach { event ->
                    Text(
                        text = formatTelegramLikeEvent(event),
                        modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    event.attachmentPath?.let { path ->
                        EventAttachment(ticket, event) {
                            // Selecting the attachment opens it in the shared viewer.
                            TextButton(onClick = { selectedAttachmentPath.value = path }) {
                                // Shows only the file name, meaning everything after the last
                                // slash, or the whole path if it has no slash. For example,
                                // a/b/photo.jpg shows as photo.jpg.
                                Text(path.substringAfterLast('/'))
                            }
                        }
                    }
                }
            }
        }
    }
}
