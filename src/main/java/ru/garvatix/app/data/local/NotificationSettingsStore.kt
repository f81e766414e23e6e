/*
 * Persists a single boolean flag in a private SharedPreferences file, reading false when it was
 * never set; clear removes every key in that file.
 */
package ru.garvatix.app.data.local

import android.content.Context

class NotificationSettingsStore(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadOnlyCreated(): Boolean = preferences.getBoolean(KEY_ONLY_CREATED, false)

    /**
     * apply writes asynchronously, so the call returns before the value reaches disk.
     */
    fun saveOnlyCreated(value: Boolean) {
        preferences.edit()
            .putBoolean(KEY_ONLY_CREATED, value)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "eads_notification_settings"
        const val KEY_ONLY_CREATED = "only_created_notifications"
    }
}
