/*
 * Room row keeping sync progress, a live cursor plus archive paging counters, for one user, API
 * base and route.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity

/**
 * Composite key: one checkpoint per user, API base and route together.
 */
@Entity(tableName = "mobile_sync_checkpoint", primaryKeys = ["userId", "apiBase", "routeId"])
data class MobileSyncCheckpointEntity(
    val userId: String,
    val apiBase: String,
    val routeId: String,
    val cursor: String? = null,
    val scope: String? = null,
    val state: String? = null,
    val activeIds: String = "",
    val liveAppliedAt: Long = 0L,
    val archiveCursor: String? = null,
    val archiveStarted: Boolean = false,
    val archiveComplete: Boolean = false,
    val archiveLoaded: Int = 0,
    val archiveTotal: Int = 0,
)
