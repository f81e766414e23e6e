/*
 * Persists one FolderSyncCursor per route id as a JSON string in private shared preferences,
 * writing with commit so each save or removal is written before the call returns.
 */
package ru.garvatix.app.data.local

import android.content.Context

import org.json.JSONObject

class FolderSyncCursorStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(routeId: String): FolderSyncCursor? {
        val raw = preferences.getString(routeId, null) ?: return null
        // Malformed JSON gives null rather than throwing, and missing fields fall back to zero, so
        // "{}" loads as an all-zero cursor.
        return runCatching {
            JSONObject(raw).let {
                FolderSyncCursor(
                    uidValidity = it.optLong("uidValidity", 0L),
                    lastUid = it.optLong("lastUid", 0L),
                    loadedCount = it.optInt("loadedCount", 0),
                    totalCount = it.optInt("totalCount", 0),
                )
            }
        }.getOrNull()
    }

    fun save(routeId: String, cursor: FolderSyncCursor) {
        val raw = JSONObject()
            .put("uidValidity", cursor.uidValidity)
            .put("lastUid", cursor.lastUid)
            .put("loadedCount", cursor.loadedCount)
            .put("totalCount", cursor.totalCount)
            .toString()
        preferences.edit().putString(routeId, raw).commit()
    }

    fun clear(routeId: String) {
        preferences.edit().remove(routeId).commit()
    }

    fun clearAll() {
        // Drops the cursors of every route at once.
        preferences.edit().clear().commit()
    }

    private companion object {
        const val PREFS_NAME = "eads_folder_sync_cursor"
    }
}
