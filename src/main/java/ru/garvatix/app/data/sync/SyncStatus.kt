/*
 * Records which source a sync came from and when, in epoch milliseconds.
 */
package ru.garvatix.app.data.sync

data class SyncStatus(
    val sourceName: String,
    val syncedAtEpochMillis: Long,
)
