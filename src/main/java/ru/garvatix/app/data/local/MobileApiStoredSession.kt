/*
 * Holds a stored session token together with its API base, auth header settings, read-only flag,
 * optional expiry and optional user id.
 */
package ru.garvatix.app.data.local

data class MobileApiStoredSession(
    val token: String,
    val apiBase: String,
    val authorizationHeader: String,
    val authorizationScheme: String,
    val headerFallback: String,
    val readonly: Boolean,
    val expiresAtEpochMillis: Long? = null,
    val userId: String? = null,
)
