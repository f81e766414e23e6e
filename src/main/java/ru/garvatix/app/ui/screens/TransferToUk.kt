package ru.garvatix.app.ui.screens

import kotlin.Result
import kotlin.Unit
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

/** Sends the transfer action with a fixed comment and no attachment. */
internal suspend fun transferToUk(onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>): Result<Unit> =
    onAction(TicketActionType.TRANSFER_UK, "Не возможно устранить. Передать заявку в УК", null)
