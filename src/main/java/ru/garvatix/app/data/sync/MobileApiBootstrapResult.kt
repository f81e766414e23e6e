/*
 * Holds what session bootstrap returns: the session, optional profile, mail connection and app
 * version.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.data.local.ProfileSettings

data class MobileApiBootstrapResult(
    val session: MobileApiSession,
    val profile: ProfileSettings?,
    val fallbackConnection: MailConnectionConfig?,
    val androidVersion: String?
)
