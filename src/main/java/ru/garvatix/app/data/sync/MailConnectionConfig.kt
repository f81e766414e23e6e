/*
 * Describes a mail server and the folders to read from it, called routes, and derives values from
 * those routes: mailbox groupings, a hashed profile scope id, and display text. profileScopeId
 * builds on profileScopeBindings, and the display helpers filter labels through routeLevel.
 */
package ru.garvatix.app.data.sync

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

data class MailConnectionConfig(
    val host: String,
    val port: Int,
    val routes: List<MailRouteConfig>,
    val mobileAuthVersion: Int = 1
) {
    /**
     * These single-account accessors read only the first route and give empty strings when there
     * are no routes.
     */
    val username: String
        get() = routes.firstOrNull()?.username ?: ""

    val password: String
        get() = routes.firstOrNull()?.password ?: ""

    val folder: String
        get() = routes.firstOrNull()?.folder ?: ""

    fun hasConfiguredRoutes(): Boolean =
        routes.any { it.routeId.isNotBlank() }

    /**
     * Routes missing a username, password or folder are dropped. The NUL separator keeps pairs
     * such as ab/c and a/bc apart, and each mailbox keeps only the first route per folder.
     */
    fun groupedMailboxes(): List<MailboxConnectionConfig> {
        // One mailbox per distinct username/password pair.
        return routes
            .filter { it.username.isNotBlank() && it.password.isNotBlank() && it.folder.isNotBlank() }
            .groupBy { "${it.username}\u0000${it.password}" }
            .values
            .map { mailboxRoutes ->
                val first = mailboxRoutes.first()
                MailboxConnectionConfig(
                    username = first.username,
                    password = first.password,
                    routes = mailboxRoutes.distinctBy { it.folder }
                )
            }
    }

    fun findRoute(routeId: String): MailRouteConfig? =
        routes.firstOrNull { it.routeId == routeId }

    /**
     * Each binding is routeId|lowercased username|folder after trimming, e.g. r1|bob|INBOX for r1,
     * " Bob ", INBOX. Sorting makes the result independent of route order.
     */
    fun profileScopeBindings(): List<String> {
        return routes
            .filter { it.routeId.isNotBlank() }
            .map { route ->
                "${route.routeId.trim()}|${route.username.trim().lowercase()}|${route.folder.trim()}"
            }
            .distinct()
            .sorted()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun profileScopeId(userId: String?, isSharedDevice: Boolean): String {
        // The input looks like user=u1;shared=0;bindings=b1,b2, so the same user, device mode and
        // routes always give the same id.
        val raw = buildString {
            append("user=").append(userId?.trim().orEmpty())
            append(";shared=").append(if (isSharedDevice) "1" else "0")
            append(";bindings=").append(profileScopeBindings().joinToString(","))
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte prints as two lowercase hex digits, giving a 64-character id.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        /**
         * Adds the single legacy route only when username, password and folder are all non-blank;
         * otherwise the config has no routes.
         */
        fun buildConfigDefault(): MailConnectionConfig {
            val legacyFolder = "INBOX"
            val legacyUsername = ""
            val legacyPassword = ""
            val routes = if (
                legacyUsername.isNotBlank() &&
                legacyPassword.isNotBlank() &&
                legacyFolder.isNotBlank()
            ) {
                listOf(
                    MailRouteConfig(
                        routeId = "legacy:$legacyFolder",
                        companyName = "ЕАДС",
                        groupTitle = "",
                        topicTitle = "",
                        username = legacyUsername,
                        password = legacyPassword,
                        folder = legacyFolder
                    )
                )
            } else {
                emptyList()
            }
            return MailConnectionConfig(
                host = "imap.yandex.ru",
                port = 993,
                routes = routes
            )
        }
    }
}

/**
 * A blank folder falls back to INBOX, so a blank folder gives INBOX_ARCHIVE and " Sent " gives
 * Sent_ARCHIVE.
 */
internal fun defaultArchiveFolder(folder: String): String {
    val normalized = folder.trim().ifBlank { "INBOX" }
    return "${normalized}_ARCHIVE"
}

/**
 * Picks the most specific meaningful label: topic, then group, then company, then folder, and
 * finally routeId.
 */
fun MailRouteConfig.displayTitle(): String {
    val company = companyName.routeLevel()
    val group = groupTitle.routeLevel()
    val topic = topicTitle.routeLevel()
    return when {
        topic.isNotBlank() -> topic
        group.isNotBlank() -> group
        company.isNotBlank() -> company
        folder.isNotBlank() -> folder
        else -> routeId
    }
}

/**
 * Returns the group as a subtitle only beside a topic title, and only when it differs from both
 * topic and company, ignoring case.
 */
fun MailRouteConfig.displayDescription(): String {
    val company = companyName.routeLevel()
    val group = groupTitle.routeLevel()
    val topic = topicTitle.routeLevel()
    return when {
        topic.isNotBlank() && group.isNotBlank() && !group.equals(topic, ignoreCase = true) &&
            !group.equals(company, ignoreCase = true) -> group
        else -> ""
    }
}

/**
 * Trims the label and turns blank or generic placeholder labels into an empty string, so callers
 * skip that level.
 */
private fun String.routeLevel(): String {
    val trimmed = trim()
    return if (trimmed.isBlank() || trimmed.equals("Все", ignoreCase = true) || trimmed.equals("Группа", ignoreCase = true)) {
        ""
    } else {
        trimmed
    }
}
