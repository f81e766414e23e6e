/*
 * Starts a transfer of the ticket to TRANSFER_UK in the given scope, much like the RSO transfer.
 * It sets the shared transfer marker and sending flag first, then runs TransferUkResult with the
 * callback on the IO dispatcher. It clears the flag and reports the outcome in a snackbar.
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

internal class TransferUkAction(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val localTransferAction: MutableState<TicketActionType?>,
    private val isSending: MutableState<Boolean>,
    private val onAction: suspend (TicketActionType, String?, TicketAttachment?) -> Result<Unit>
) {
    fun invoke() {
        coroutineScope.launch {
            // Set before sending so the chosen transfer shows right away.
            localTransferAction.value = TicketActionType.TRANSFER_UK
            isSending.value = true
            // A new TransferUkResult is built for each call, and its Result comes back to the
            // launching context.
            val result = withContext(Dispatchers.IO) { TransferUkResult(onAction)() }
            isSending.value = false
            // Only a failure resets the marker, so the UI can offer the transfer again.
            if (result.isFailure) localTransferAction.value = null
            // A failure whose exception has no message shows a generic error.
            snackbarHostState.showSnackbar(result.fold({ "Команда отправлена" }, { it.message ?: "Ошибка операции" }))
        }
    }
}
