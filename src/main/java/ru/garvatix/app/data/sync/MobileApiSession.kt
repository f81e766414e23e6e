/*
 * Holds the bearer token, API base URL and header names that every authenticated mobile API
 * request uses.
 */
package ru.garvatix.app.data.sync

data class MobileApiSession(
    val token: String,
    val apiBase: String,
    val authorizationHeader: String,
    val authorizationScheme: String,
    val headerFallback: String,
    val readonly: Boolean,
    val expiresAtEpochMillis: Long? = null
)
