/*
 * Room row for one route, keyed by its id and carrying its company id.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "routes")
data class RouteEntity(
    @PrimaryKey val id: String,
    val companyId: String,
    val title: String,
    val description: String,
)
