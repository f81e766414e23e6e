package ru.garvatix.app.data.local

/**
 * Attachment MIME type and name default to null, so an event may carry only a path.
 */
data class TicketEventEntity(
    val id: String,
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
