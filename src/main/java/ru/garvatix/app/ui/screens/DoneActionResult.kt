/*
 * Turns the given action callback into a no-argument call that sends DONE with no text or
 * attachment, returning the callback's Result.
 */
package ru.garvatix.app.ui.screens

import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

internal class DoneActionResult(
    private val onAction: suspend (TicketActionType, String?, TicketAttachment?) -> Result<Unit>
) {
    suspend operator fun invoke(): Result<Unit> = onAction(TicketActionType.DONE, null, null)
}
