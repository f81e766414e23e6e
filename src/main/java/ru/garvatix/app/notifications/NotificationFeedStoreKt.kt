@file:JvmName("NotificationFeedStoreKt")

package ru.garvatix.app.notifications

import android.content.Context
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import java.security.MessageDigest

// Hash of API base and user identity, so the feed is kept apart per account.
fun notificationScope(context: Context): String? {
    // No profile means no scope, and the store keeps no feed.
    val profile = ProfileSettingsStore(context).load() ?: return null
    val session = MobileApiSessionStore(context).load()
    // Identity falls back from profile id to session id to sorted route usernames, then to company
    // and name.
    val identity = profile.userId?.takeIf { it.isNotBlank() }
        ?: session?.userId?.takeIf { it.isNotBlank() }
        ?: ConnectionSettingsStore(context).load().routes
            .map { it.username }
            .distinct()
            .sorted()
            .joinToString("|")
            .ifBlank { "${profile.companyName}|${profile.fullName}" }
    // The trailing slash and case are dropped, so equal bases give one scope.
    val api = (session?.apiBase ?: MobileApiSessionStore.DEFAULT_API_BASE).trimEnd('/').lowercase()
    return MessageDigest.getInstance("SHA-256")
        .digest("$api|$identity".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
