/*
 * Keeps each user's ordered list of route ids as a JSON array string under a separate key per
 * user.
 */
package ru.garvatix.app.data.local

import android.content.Context
import org.json.JSONArray

class RouteOrderStore(context: Context) {

    private val preferences = context.getSharedPreferences("eads_route_order", Context.MODE_PRIVATE)

    fun load(userId: String): List<String> {
        // A blank user id has no key, so nothing is read.
        if (userId.isBlank()) return emptyList()

        val raw = preferences.getString(keyForUser(userId), null) ?: return emptyList()
        // Stored text that fails to parse gives an empty list instead of an exception. Entries are
        // trimmed, and blank ones are dropped.
        return runCatching {
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    val routeId = json.optString(index).trim()
                    if (routeId.isNotBlank()) add(routeId)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(userId: String, routeIds: List<String>) {
        // A blank user id has no key, so nothing is written.
        if (userId.isBlank()) return

        val json = JSONArray().apply {
            // Blank ids are skipped here, so a later load returns the saved order without them.
            routeIds.forEach { routeId ->
                if (routeId.isNotBlank()) put(routeId)
            }
        }

        preferences.edit()
            .putString(keyForUser(userId), json.toString())
            .apply()
    }

    private fun keyForUser(userId: String): String = "order_$userId"
}
