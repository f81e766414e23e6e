/*
 * Adapts the ticket action callback into a suspend function that takes a coroutine scope.
 */
package ru.garvatix.app.ui.screens

import kotlinx.coroutines.CoroutineScope
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

/** Sends the ARRIVED action; run inside withContext. */
private class ArrivedAction(
    private val onAction: suspend (TicketActionType, String?, TicketAttachment?) -> Result<Unit>,
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * Ignores the scope and returns onAction's result as is, sending neither a comment nor an
     * attachment.
     */
    override suspend operator fun invoke(coroutineScope: CoroutineScope): Result<Unit> = onAction(TicketActionType.ARRIVED, null, null)
}
