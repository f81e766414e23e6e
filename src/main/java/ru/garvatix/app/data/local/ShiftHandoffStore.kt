/*
 * Stores a single shift handoff in private shared preferences. Each save overwrites the last one,
 * and clear removes it.
 */
package ru.garvatix.app.data.local

import android.content.Context

class ShiftHandoffStore(context: Context) {

    private val preferences = context.getSharedPreferences("eads_shift_handoff", Context.MODE_PRIVATE)

    fun load(): ShiftHandoff? {
        // Both names must be present, otherwise load reports no handoff.
        val previousName = preferences.getString(KeyPreviousName, null) ?: return null
        val nextName = preferences.getString(KeyNextName, null) ?: return null
        val happenedAt = preferences.getLong(KeyHappenedAt, 0L)
        // A missing or non-positive time also counts as no handoff, so a record saved with time
        // zero reads back as null.
        if (happenedAt <= 0L) {
            return null
        }
        return ShiftHandoff(
            previousName = previousName,
            nextName = nextName,
            happenedAtEpochMillis = happenedAt,
        )
    }

    fun save(item: ShiftHandoff) {
        // apply writes in the background, so the values may reach disk after save returns.
        preferences.edit()
            .putString(KeyPreviousName, item.previousName)
            .putString(KeyNextName, item.nextName)
            .putLong(KeyHappenedAt, item.happenedAtEpochMillis)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KeyPreviousName = "previous_name"
        const val KeyNextName = "next_name"
        const val KeyHappenedAt = "happened_at"
    }
}
