/*
 * Holds the mailbox login and the list of mail routes it reaches.
 */
package ru.garvatix.app.data.sync

data class MailboxConnectionConfig(
    val username: String,
    val password: String,
    val routes: List<MailRouteConfig>
)
