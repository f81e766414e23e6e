/*
 * Declares a MailSyncDataSource implementation whose shown members are all immutable value types
 * for mail-derived ticket data: a parsed event per message, a timestamped name candidate, a plan
 * of messages to read with cursor and archive counts, a saved attachment location and a snapshot
 * body.
 */
package ru.garvatix.app.data.sync

import java.time.Instant
import javax.mail.Message
import ru.garvatix.app.data.local.FolderSyncCursor
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus

class LiveMailSyncDataSource : MailSyncDataSource {
    /**
     * Internal rather than private, so code elsewhere in the module can build or read it; every
     * override field is nullable, so a message may carry none of them.
     */
    internal data class ParsedMailEvent(
        val ticketId: String,
        val ticketNumber: String,
        val routeId: String,
        val actorId: String?,
        val address: String?,
        val description: String?,
        val eventType: TicketEventType,
        val actorName: String?,
        val humanBody: String,
        val instant: Instant,
        val messageId: String,
        val createdAtOverride: String?,
        val ownerUserIdOverride: String?,
        val ownerNameOverride: String?,
        val statusOverride: TicketStatus?,
        val embeddedEvents: List<TicketEvent>,
        val attachmentPath: String?
    )

    /**
     * Holds the moment as epoch milliseconds, a plain Long rather than an Instant.
     */
    private data class ProfileNameCandidate(
        val fullName: String,
        val happenedAtEpochMillis: Long
    )

    /**
     * cursorToPersist is nullable, so a plan may carry no cursor to store.
     */
    private data class ReadPlan(
        val messages: List<Message>,
        val fullResync: Boolean,
        val cursorToPersist: FolderSyncCursor?,
        val archiveLoadedCount: Int,
        val archiveTotalCount: Int
    )

    /**
     * fileName may be null, while path is always required.
     */
    private data class SavedAttachment(
        val fileName: String?,
        val path: String
    )

    private data class SnapshotBody(
        val description: String,
        val createdAt: String?,
        val ownerUserId: String?,
        val ownerName: String?,
        val status: TicketStatus?,
        val events: List<TicketEvent>
    )

}
