/*
 * Gives a user a role on a route; the composite key allows one row per pair.
 */
package ru.garvatix.app.data.local

import androidx.room.Entity

@Entity(tableName = "user_route_access", primaryKeys = ["userId", "routeId"])
data class UserRouteAccessEntity(
    val userId: String,
    val routeId: String,
    val role: String,
)
