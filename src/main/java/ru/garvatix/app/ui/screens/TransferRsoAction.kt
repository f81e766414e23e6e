/*
 * Starts a transfer of the ticket to TRANSFER_RSO in the given scope, passing a fixed reason text
 * and no attachment. The callback runs on the IO dispatcher while the two shared states mark the
 * chosen transfer and the sending flag. A snackbar then reports the outcome.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

internal class TransferRsoAction(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val localTransferAction: MutableState<TicketActionType?>,
    private val isSending: MutableState<Boolean>,
    private val onAction: suspend (TicketActionType, String?, TicketAttachment?) -> Result<Unit>
) {
    fun invoke() {
        coroutineScope.launch {
            // Set before sending, so the chosen transfer shows at once; it is cleared again only
            // on failure.
            localTransferAction.value = TicketActionType.TRANSFER_RSO
            isSending.value = true
            val result = withContext(Dispatchers.IO) {
                onAction(
                    TicketActionType.TRANSFER_RSO,
                    "Не возможно устранить. Передать заявку в РСО",
                    null
                )
            }
            isSending.value = false
            // On success the marker stays at TRANSFER_RSO.
            if (result.isFailure) localTransferAction.value = null
            // showSnackbar suspends until the message is dismissed; a failure whose exception has
            // no message shows a generic error.
            snackbarHostState.showSnackbar(result.fold({ "Команда отправлена" }, { it.message ?: "Ошибка операции" }))
        }
    }
}
