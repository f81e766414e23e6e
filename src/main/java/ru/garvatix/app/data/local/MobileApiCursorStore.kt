/*
 * Keeps one pair of paging cursors per route in private SharedPreferences, keyed by route id and
 * stored as a small JSON object. Reads fall back to an empty cursor, so callers never get null.
 */
package ru.garvatix.app.data.local

import android.content.Context
import org.json.JSONObject

class MobileApiCursorStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Missing, blank or unparseable data all yield a cursor with both fields null, and blank
     * fields inside the JSON also read as null.
     */
    fun load(routeId: String): MobileApiRouteCursor {
        val raw = preferences.getString(routeId, null)?.takeIf { it.isNotBlank() }
            ?: return MobileApiRouteCursor()
        return runCatching {
            val json = JSONObject(raw)
            MobileApiRouteCursor(
                cursor = json.optString("cursor").takeIf { it.isNotBlank() },
                archiveCursor = json.optString("archiveCursor").takeIf { it.isNotBlank() },
            )
        }.getOrDefault(MobileApiRouteCursor())
    }

    fun save(routeId: String, cursor: MobileApiRouteCursor) {
        // A null field makes put remove its key, and load reads the missing key back as null.
        val raw = JSONObject()
            .put("cursor", cursor.cursor)
            .put("archiveCursor", cursor.archiveCursor)
            .toString()
        // commit writes synchronously, so the value is on disk when save returns.
        preferences.edit().putString(routeId, raw).commit()
    }

    fun clear(routeId: String) {
        preferences.edit().remove(routeId).commit()
    }

    fun clearAll() {
        preferences.edit().clear().commit()
    }

    private companion object {
        const val PREFS_NAME = "eads_mobile_api_cursor"
    }
}
