/*
 * Immutable sync position for one folder; counts default to zero.
 */
package ru.garvatix.app.data.local

data class FolderSyncCursor(
    val uidValidity: Long,
    val lastUid: Long,
    val loadedCount: Int = 0,
    val totalCount: Int = 0,
)
