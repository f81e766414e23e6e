/*
 * Holds the profile kept on the device, and derives initials from the full name.
 */
package ru.garvatix.app.data.local

import ru.garvatix.app.model.UserRole

data class ProfileSettings(
    val userId: String? = null,
    val companyName: String,
    val fullName: String,
    val role: UserRole,
    val isSharedDevice: Boolean = false,
    val canSendUk: Boolean = false,
) {
    /**
     * Takes the first letter of each of the first two non-blank words, uppercased, so three words
     * give two letters and a blank name gives an empty string.
     */
    val initials: String
        get() = fullName
            .split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.take(1).uppercase() }
}
