/*
 * Persists the mobile transport mode in private shared preferences, but always hands back API_ONLY
 * and keeps that value stored, so callers see a single mode.
 */
package ru.garvatix.app.data.local

import android.content.Context

class TransportModeStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Only the API mode is supported; any other stored value is overwritten.
    fun load(): MobileTransportMode {
        val storedMode = preferences.getString(KEY_MODE, null)
        if (
            storedMode != MobileTransportMode.API_ONLY.persistedValue
        ) {
            // A missing value (null) is also replaced; apply writes in the background, so load
            // returns without waiting.
            preferences.edit().putString(KEY_MODE, MobileTransportMode.API_ONLY.persistedValue).apply()
        }
        return MobileTransportMode.API_ONLY
    }

    fun save(mode: MobileTransportMode) {
        // commit writes synchronously and blocks until stored, unlike the apply in load.
        preferences.edit().putString(KEY_MODE, MobileTransportMode.API_ONLY.persistedValue).commit()
    }

    fun clear() {
        // After clearing, the next load finds null and writes API_ONLY back.
        preferences.edit().remove(KEY_MODE).commit()
    }

    private companion object {
        private const val PREFS_NAME = "eads_transport_mode"
        private const val KEY_MODE = "mode"
    }
}
