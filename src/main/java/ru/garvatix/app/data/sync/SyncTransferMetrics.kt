/*
 * Holds a transfer's mode, wire and JSON byte counts, and a reason.
 */
package ru.garvatix.app.data.sync

data class SyncTransferMetrics(
    val mode: String,
    val wireBytes: Int,
    val jsonBytes: Int,
    val reason: String,
)
