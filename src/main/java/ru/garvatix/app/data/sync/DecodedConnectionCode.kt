/*
 * Pairs the profile and mail connection that a decoded connection code yields.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.data.local.ProfileSettings

data class DecodedConnectionCode(
    val profile: ProfileSettings,
    val connection: MailConnectionConfig,
)
