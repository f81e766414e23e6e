package ru.garvatix.app.data.local

/**
 * id defaults to 1 unless given; the sync time is in epoch milliseconds.
 */
data class SyncStateEntity(
    val id: Int = 1,
    val sourceName: String,
    val syncedAtEpochMillis: Long,
)
