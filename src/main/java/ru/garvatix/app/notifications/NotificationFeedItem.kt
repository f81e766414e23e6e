/*
 * Holds one notification feed entry, with readAtEpochMillis defaulting to 0 when the caller omits
 * it.
 */
package ru.garvatix.app.notifications

data class NotificationFeedItem(
    val id: String,
    val ticketId: String,
    val ticketNumber: String,
    val routeId: String,
    val title: String,
    val body: String,
    val happenedAtEpochMillis: Long,
    val readAtEpochMillis: Long = 0L,
    val scope: String,
)
