/*
 * Room entity for ticket_events, each row tied to a ticket by ticketId and ordered by sortOrder,
 * with optional attachment path, MIME type and name.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ticket_events")
data class TicketEventEntity(
    @PrimaryKey val id: String,
    val ticketId: String,
    val type: String,
    val title: String,
    val timestamp: String,
    val body: String,
    val attachmentPath: String?,
    val sortOrder: Int,
    val attachmentMimeType: String? = null,
    val attachmentName: String? = null,
)
