/*
 * Pairs a submission signature with its client message id and creation time.
 */
package ru.garvatix.app.data.local

internal data class PendingSubmissionReservation(
    val signature: String,
    val clientMessageId: String,
    val createdAtEpochMillis: Long,
)
