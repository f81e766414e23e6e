/*
 * Room entity storing a generation number under a primary key that defaults to 1.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cache_generation")
data class CacheGenerationEntity(
    @PrimaryKey val id: Int = 1,
    val generation: Long = 0,
)
