/*
 * Posts a ticket comment through the injected onAction callback, raising the shared isSending flag
 * around the call.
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

// Sends the trimmed comment on the IO dispatcher and reports the outcome in a snackbar.
class SendCommentAction(
    private val scope: CoroutineScope,
    private val comment: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val isSending: MutableState<Boolean>,
    private val onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>
) : () -> Unit {
    override fun invoke() {
        val text = comment.value.trim()
        // Whitespace-only input returns before any coroutine starts, so isSending never changes; "
        // " trims to empty.
        if (text.isBlank()) return

        scope.launch {
            isSending.value = true
            // Only onAction runs on IO; the state writes after it resume on the scope's
            // dispatcher.
            val result = withContext(Dispatchers.IO) {
                onAction(TicketActionType.COMMENT, text, null)
            }
            // Cleared before the snackbar because showSnackbar suspends until it is dismissed.
            isSending.value = false

            // On failure the typed text is kept for a retry.
            if (result.isSuccess) {
                comment.value = ""
            }
            snackbarHostState.showSnackbar(
                result.fold({ "Комментарий отправлен" }, { it.message ?: "Ошибка операции" })
            )
        }
    }
}
