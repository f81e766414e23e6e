/*
 * Holds one queued ticket action with its text, timestamp, optional attachment path, actor and
 * client message id.
 */
package ru.garvatix.app.data.local

import ru.garvatix.app.data.sync.TicketActionType

data class PendingAction(
    val action: TicketActionType,
    val body: String?,
    val happenedAtEpochMillis: Long,
    val hasAttachment: Boolean,
    val attachmentPath: String? = null,
    val actorUserId: String? = null,
    val actorName: String? = null,
    val clientMessageId: String? = null,
)
