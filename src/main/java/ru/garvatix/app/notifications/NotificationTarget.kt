package ru.garvatix.app.notifications

/**
 * The ticket that a tapped notification (or a feed item) asks the app to open.
 */
data class NotificationTarget(
    val id: String,
    val ticketId: String,
    val ticketNumber: String,
    val routeId: String,
)
