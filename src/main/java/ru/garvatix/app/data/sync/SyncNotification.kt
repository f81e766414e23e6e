/*
 * Immutable record of one ticket event notification, timed in epoch milliseconds.
 */
package ru.garvatix.app.data.sync

data class SyncNotification(
    val id: String,
    val ticketId: String,
    val ticketNumber: String,
    val eventType: String,
    val title: String,
    val body: String,
    val happenedAtEpochMillis: Long
)
