/*
 * Room row for the last sync source and time, with the id defaulting to 1.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val id: Int = 1,
    val sourceName: String,
    val syncedAtEpochMillis: Long,
)
