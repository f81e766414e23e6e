/*
 * Stores an update notice in private shared preferences and decides from it whether this build
 * must be updated. The update channel picks the key: Play builds keep an integer version code,
 * other builds a dotted version string. Each save method does nothing on the other channel. load
 * reads the active key, observe re-emits the notice on preference changes, and requiredVersion
 * compares it with this build.
 */
package ru.garvatix.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import ru.garvatix.app.updates.UpdateChannel
import ru.garvatix.app.updates.UpdateSource

class AppVersionNoticeStore(
    context: Context,
    private val channel: UpdateChannel = UpdateSource(context).channel()
) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): AppVersionNotice? {
        // On Play the string key is ignored; a missing or zero code gives null.
        if (channel == UpdateChannel.PLAY) {
            val versionCode = preferences.getInt(KEY_PLAY_VERSION, 0)
            // Only a Play build newer than this one (version code 20038) counts as a notice
            return versionCode.takeIf { it > 20038 }?.let {
                AppVersionNotice("Google Play (сборка $it)")
            }
        }
        // A missing, empty or whitespace-only string yields no notice.
        val androidVersion = preferences.getString(KEY_ANDROID_VERSION, null)?.trim() ?: return null
        if (androidVersion.isBlank()) return null
        return AppVersionNotice(androidVersion)
    }

    fun save(androidVersion: String?) {
        if (channel == UpdateChannel.PLAY) return
        // Strings that aren't plain dotted digits, e.g. "2.1-beta", are dropped, and the stored
        // value stays as it was.
        val normalized = androidVersion?.trim()
            ?.takeIf { parseVersion(it) != null }
            ?: return
        preferences.edit {
            putString(KEY_ANDROID_VERSION, normalized)
        }
    }

    fun savePlayVersion(versionCode: Int?) {
        if (channel != UpdateChannel.PLAY) return
        preferences.edit {
            // Null is stored as 0, which load treats as no notice.
            putInt(KEY_PLAY_VERSION, versionCode ?: 0)
        }
    }

    /**
     * Emits the current notice at once, then re-reads it on every key change, including clear();
     * equal notices are skipped because the data class compares by value.
     */
    fun observe(): Flow<AppVersionNotice?> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(load())
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        trySend(load())
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.distinctUntilChanged()

    fun requiredVersion(): String? {
        val required = load() ?: return null
        // Outside Play, the stored version must be newer than this build (2.0.38)
        return required.androidVersion.takeIf {
            // On Play, load has already applied the version-code check, so the notice passes
            // through unchanged.
            channel == UpdateChannel.PLAY || isRemoteVersionNewer(it, "2.0.38")
        }
    }

    /**
     * Throws AppUpdateRequiredException carrying the version text when an update is required, and
     * returns normally otherwise.
     */
    fun requireCurrentVersion() {
        requiredVersion()?.let { required ->
            throw AppUpdateRequiredException(required)
        }
    }

    fun clear() {
        preferences.edit { clear() }
    }

    private companion object {
        const val PREFS_NAME = "eads_app_version_notice"
        const val KEY_ANDROID_VERSION = "android_version"
        const val KEY_PLAY_VERSION = "play_version_code"
    }
}

internal fun parseVersion(version: String): List<Int>? {
    val parts = version.trim().split('.')
    // Rejects empty parts such as "2..0" and any non-digit inside a part, including signs.
    if (parts.any { part -> part.isEmpty() || part.any { it !in '0'..'9' } }) return null
    return parts.map { it.toIntOrNull() ?: return null }
}

fun isRemoteVersionNewer(remoteVersion: String, currentVersion: String): Boolean {
    val remote = parseVersion(remoteVersion) ?: return false
    val current = parseVersion(currentVersion) ?: return false
    val max = maxOf(remote.size, current.size)
    // Missing trailing parts count as 0
    for (index in 0 until max) {
        // Example: remote 2.1 against 2.0.38 compares 2 with 2, then 1 with 0, and returns true;
        // equal versions fall through to false.
        val difference = remote.getOrElse(index) { 0 }.compareTo(current.getOrElse(index) { 0 })
        if (difference != 0) return difference > 0
    }
    return false
}
