/*
 * Stores an on-duty flag in private shared preferences, but load reports true for any
 * shared-device profile whatever was saved, so save and clear matter only for other profiles.
 */
package ru.garvatix.app.data.local

import android.content.Context

class DutySettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val profileStore = ProfileSettingsStore(context)

    fun load(): Boolean {
        val profile = profileStore.load()
        // With no stored profile, the saved flag decides, defaulting to false.
        return (profile != null && profile.isSharedDevice) || preferences.getBoolean(KEY_ON_DUTY, false)
    }

    fun save(value: Boolean) {
        preferences.edit()
            .putBoolean(KEY_ON_DUTY, value)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "eads_duty"
        const val KEY_ON_DUTY = "on_duty"
    }
}
