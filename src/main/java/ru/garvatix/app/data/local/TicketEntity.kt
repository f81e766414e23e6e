package ru.garvatix.app.data.local

/**
 * Call recordings are kept as one JSON string and default to an empty array.
 */
data class TicketEntity(
    val id: String,
    val number: String,
    val address: String,
    val description: String,
    val createdAt: String,
    val ownerUserId: String?,
    val ownerName: String?,
    val status: String,
    val routeId: String,
    val callRecordingsJson: String = "[]",
)
