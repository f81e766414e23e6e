package ru.garvatix.app.notifications

import android.content.Context

/**
 * Remembers for 24 hours which event IDs have been shown, storing each ID as a key in private
 * SharedPreferences mapped to the time it was marked. shouldShow prunes before checking and
 * markShown prunes after writing, so an ID becomes showable again once its entry ages past the
 * window.
 */
class NotificationDedupStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun shouldShow(eventId: String): Boolean {
        prune()
        return !preferences.contains(eventId)
    }

    fun markShown(eventId: String) {
        preferences.edit()
            .putLong(eventId, System.currentTimeMillis())
            .apply()
        prune()
    }

    private fun prune() {
        val now = System.currentTimeMillis()
        // Entries that are not timestamps or are older than the retention window are dropped.
        val staleKeys = preferences.all
            .filterValues { value -> (value as? Long)?.let { now - it > RETENTION_MS } ?: true }
            .keys
        // Skips opening an editor when nothing has expired.
        if (staleKeys.isEmpty()) return
        preferences.edit().apply {
            staleKeys.forEach(::remove)
        }.apply()
    }

    private companion object {
        const val PREFS_NAME = "eads_notification_dedup"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, so an ID marked at time T is pruned once now − T
         * exceeds this value.
         */
        const val RETENTION_MS = 24L * 60L * 60L * 1000L
    }
}
