/*
 * Wraps a ticket action as a () -> Unit callback: each invoke launches a coroutine in the given
 * scope, raises isSending, runs sendAction with onAction on the IO dispatcher, then lowers the
 * flag and reports the Result in a snackbar.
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

/**
 * Функция, которая запускает корутину для отправки команды.
 */
private class LaunchTicketAction(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val isSending: MutableState<Boolean>,
    private val onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>
) : () -> Unit {

    /**
     * Returns at once; all work happens in the launched coroutine.
     */
    override fun invoke() {
        coroutineScope.launch {
            // Помечаем начало отправки
            isSending.value = true

            // The Result returns to the launching coroutine's context, where isSending and the
            // snackbar are then updated.
            val result = withContext(Dispatchers.IO) {
                sendAction(onAction)
            }

            // Отправка завершена
            isSending.value = false

            // Показываем уведомление результата
            val message = result.fold({ "Команда отправлена" }, { it.message ?: "Ошибка операции" })
            // A failure whose message is null shows the fallback text; showSnackbar suspends until
            // the snackbar is dismissed.
            snackbarHostState.showSnackbar(message = message)
        }
    }
}
