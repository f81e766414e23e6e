/*
 * Describes one entry in a ticket's history: its kind, display text, timestamps and optional
 * attachment path, type and name.
 */
package ru.garvatix.app.model

data class TicketEvent(
    val id: String,
    val type: TicketEventType,
    val title: String,
    val timestamp: String,
    val body: String,
    val happenedAtEpochMillis: Long = 0L,
    val attachmentPath: String? = null,
    val sortOrder: Int = 0,
    val attachmentMimeType: String? = null,
    val attachmentName: String? = null
)
