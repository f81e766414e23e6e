/*
 * Remembers the last route id with the time it was saved, and returns it only while it is recent
 * enough.
 */
package ru.garvatix.app.data.local

import android.content.Context

class RouteSyncHintStore(context: Context) {

    private val preferences = context.getSharedPreferences(
        "eads_route_sync_hint",
        Context.MODE_PRIVATE,
    )

    fun save(routeId: String) {
        val normalizedRouteId = routeId.trim()
        // The id is trimmed first, and a blank id leaves the earlier hint untouched.
        if (normalizedRouteId.isBlank()) return

        preferences.edit()
            .putString(KeyRouteId, normalizedRouteId)
            .putLong(KeyHappenedAt, System.currentTimeMillis())
            .apply()
    }

    fun loadRecent(maxAgeMillis: Long): String? {
        if (maxAgeMillis <= 0L) return null

        val routeId = preferences.getString(KeyRouteId, null)?.trim().orEmpty()
        if (routeId.isBlank()) return null

        val happenedAt = preferences.getLong(KeyHappenedAt, 0L)
        // A zero time means nothing was saved. With maxAgeMillis 60000, a hint saved 30000 ms ago
        // is returned and one saved 90000 ms ago is not.
        val isFresh = happenedAt > 0 && System.currentTimeMillis() - happenedAt <= maxAgeMillis
        return routeId.takeIf { isFresh }
    }

    private companion object {
        const val KeyRouteId = "route_id"
        const val KeyHappenedAt = "happened_at"
    }
}
