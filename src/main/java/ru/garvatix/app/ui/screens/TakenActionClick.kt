package ru.garvatix.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

/** Sends the TAKEN action and reports the outcome in a snackbar. */
private class TakenActionClick(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val isSending: MutableState<Boolean>,
    private val onAction: suspend (TicketActionType, String?, TicketAttachment?) -> Result<Unit>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // Marks sending before the call and clears it afterwards, whatever the result.
            isSending.value = true
            val res = withContext(Dispatchers.IO) {
                onAction(TicketActionType.TAKEN, null, null)
            }
            isSending.value = false
            // A failure shows its message, or a generic error when it has none; success shows the
            // confirmation text.
            snackbarHostState.showSnackbar(res.fold({ "Команда отправлена" }, { it.message ?: "Ошибка операции" }))
        }
    }
}
