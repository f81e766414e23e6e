/*
 * Single-row session table; id defaults to 1, the row that getCurrentUser reads.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "session")
data class AppSessionEntity(
    @PrimaryKey val id: Int = 1,
    val currentUserId: String,
)
