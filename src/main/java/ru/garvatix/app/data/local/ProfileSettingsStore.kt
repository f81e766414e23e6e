/*
 * Keeps one profile in private shared preferences and rebuilds it on load, and clear wipes every
 * key in that file. Load returns null until a save has written both names.
 */
package ru.garvatix.app.data.local

import android.content.Context
import ru.garvatix.app.model.UserRole

class ProfileSettingsStore(context: Context) {

    private val preferences = context.getSharedPreferences("eads_profile", Context.MODE_PRIVATE)

    fun load(): ProfileSettings? {
        // Company and full name are required, and a missing one means no profile at all.
        val companyName = preferences.getString(KeyCompanyName, null) ?: return null
        val fullName = preferences.getString(KeyFullName, null) ?: return null
        // A blank stored user id is read back as null, the same as the field's default.
        val userId = preferences.getString(KeyUserId, null)?.takeIf { it.isNotBlank() }
        // Role is always USER on load, whatever is stored under the role key.
        return ProfileSettings(
            userId = userId,
            companyName = companyName,
            fullName = fullName,
            role = UserRole.USER,
            isSharedDevice = preferences.getBoolean(KeyIsSharedDevice, false),
            canSendUk = preferences.getBoolean(KeyCanSendUk, false),
        )
    }

    /**
     * The role key always gets USER, not the profile's role, and a null user id passed to
     * putString removes that key. apply writes to disk in the background.
     */
    fun save(settings: ProfileSettings) {
        preferences.edit()
            .putString(KeyUserId, settings.userId)
            .putString(KeyCompanyName, settings.companyName)
            .putString(KeyFullName, settings.fullName)
            .putString(KeyRole, UserRole.USER.name)
            .putBoolean(KeyIsSharedDevice, settings.isSharedDevice)
            .putBoolean(KeyCanSendUk, settings.canSendUk)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val KeyUserId = "user_id"
        const val KeyCompanyName = "company_name"
        const val KeyFullName = "full_name"
        const val KeyRole = "role"
        const val KeyIsSharedDevice = "is_shared_device"
        const val KeyCanSendUk = "can_send_uk"
    }
}
