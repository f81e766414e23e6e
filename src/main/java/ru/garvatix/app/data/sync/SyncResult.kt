/*
 * Payload plus sync time, source name, silent notification ids and optional mobile commit.
 */
package ru.garvatix.app.data.sync

data class SyncResult(
    val payload: SyncPayload,
    val syncedAtEpochMillis: Long,
    val sourceName: String,
    val silentNotificationIds: Set<String> = emptySet(),
    val mobileCommit: MobileSyncCommit? = null
)
