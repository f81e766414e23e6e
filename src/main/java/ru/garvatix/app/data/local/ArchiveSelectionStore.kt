/*
 * Keeps per-route archive loading progress in private shared preferences, each route as a JSON
 * object under "archive:<routeId>", plus one global enabled flag shared by all routes. load takes
 * its counts from the route's JSON but always takes "enabled" from the global flag. The per-route
 * "enabled" value is read only by the migration in isArchiveEnabled. updateProgress and
 * setHydrating load the current state and rewrite it whole. Every write uses commit, so it reaches
 * disk before the call returns.
 */
package ru.garvatix.app.data.local

import android.content.Context
import android.util.Log
import org.json.JSONObject

class ArchiveSelectionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * routeId is only logged; the result is the global flag, so it is the same for every route.
     */
    fun isEnabled(routeId: String): Boolean {
        val enabled = isArchiveEnabled()
        Log.d(TAG, "Archive enabled check: routeId=$routeId, enabled=$enabled, keys=${preferences.all.keys}")
        return enabled
    }

    /**
     * Sets the global flag first, then also stores enabled=true in this route's JSON so the
     * migration scan would see it.
     */
    fun enable(routeId: String) {
        setEnabled(true)
        save(routeId, load(routeId).copy(enabled = true))
    }

    fun setEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_ENABLED, enabled).commit()
    }

    /**
     * A missing or blank entry, or text that fails to parse, gives zero counts and not hydrating.
     * Missing fields default to 0 and false.
     */
    fun load(routeId: String): ArchiveLoadState {
        val raw = preferences.getString(key(routeId), null)
        val enabled = isArchiveEnabled()
        if (raw.isNullOrBlank()) {
            return ArchiveLoadState(enabled = enabled, loadedCount = 0, totalCount = 0, isHydrating = false)
        }
        return runCatching {
            val obj = JSONObject(raw)
            ArchiveLoadState(
                enabled = enabled,
                loadedCount = obj.optInt("loadedCount", 0),
                totalCount = obj.optInt("totalCount", 0),
                isHydrating = obj.optBoolean("isHydrating", false),
            )
        }.getOrDefault(ArchiveLoadState(enabled = enabled, loadedCount = 0, totalCount = 0, isHydrating = false))
    }

    /**
     * Negative counts are clamped, so -3 becomes 0, but loadedCount is not checked against
     * totalCount. isHydrating defaults to false, so a call that omits it clears the hydrating
     * state.
     */
    fun updateProgress(routeId: String, loadedCount: Int, totalCount: Int, isHydrating: Boolean = false) {
        val current = load(routeId)
        save(
            routeId,
            current.copy(
                loadedCount = loadedCount.coerceAtLeast(0),
                totalCount = totalCount.coerceAtLeast(0),
                isHydrating = isHydrating,
            ),
        )
    }

    fun setHydrating(routeId: String, isHydrating: Boolean) {
        val current = load(routeId)
        save(routeId, current.copy(isHydrating = isHydrating))
    }

    /**
     * Removes only this route's entry and leaves the global flag; the overload below wipes
     * everything, including the flag.
     */
    fun clear(routeId: String) {
        preferences.edit().remove(key(routeId)).commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    private fun save(routeId: String, state: ArchiveLoadState) {
        // "enabled" is still written per route because the migration in isArchiveEnabled reads it.
        val raw = JSONObject()
            .put("enabled", state.enabled)
            .put("loadedCount", state.loadedCount)
            .put("totalCount", state.totalCount)
            .put("isHydrating", state.isHydrating)
            .toString()
        preferences.edit().putString(key(routeId), raw).commit()
    }

    private fun key(routeId: String) = "archive:$routeId"

    // Without the global flag, derive it from the stored per-route states and persist it once found.
    private fun isArchiveEnabled(): Boolean {
        if (preferences.contains(KEY_ENABLED)) return preferences.getBoolean(KEY_ENABLED, false)
        // Non-string values and unparsable JSON are skipped, and one route with enabled=true is
        // enough. Only true is persisted, so while no route is enabled the scan runs again on
        // every call.
        val migrated = preferences.all
            .filterKeys { it.startsWith("archive:") }
            .values
            .asSequence()
            .mapNotNull { raw ->
                (raw as? String)?.takeIf { it.isNotBlank() }?.let { text ->
                    runCatching { JSONObject(text) }.getOrNull()
                }
            }
            .any { it.optBoolean("enabled", false) }
        if (migrated) preferences.edit().putBoolean(KEY_ENABLED, true).commit()
        return migrated
    }

    private companion object {
        private const val TAG = "ArchiveSelection"
        private const val PREFS_NAME = "eads_archive_selection"
        private const val KEY_ENABLED = "archive_enabled"
    }
}
