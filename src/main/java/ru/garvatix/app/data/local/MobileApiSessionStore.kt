/*
 * Persists one mobile API session as a JSON string under a single key in private
 * SharedPreferences. load restores the session and fills blank base and header settings with
 * defaults. It returns null when no usable token exists. save overwrites the stored session, and
 * clear removes everything.
 */
package ru.garvatix.app.data.local

import android.content.Context
import org.json.JSONObject

class MobileApiSessionStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A parse failure gives null through runCatching. The userId text "null" and an expiry of 0 or
     * less both read as absent, which matches save writing 0 for a missing expiry.
     */
    fun load(): MobileApiStoredSession? {
        val raw = preferences.getString(KEY_SESSION, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // This return exits load itself, so a missing or blank token yields null.
            val token = json.optString("token").takeIf { it.isNotBlank() } ?: return null
            MobileApiStoredSession(
                token = token,
                apiBase = json.optString("apiBase").ifBlank { DEFAULT_API_BASE },
                authorizationHeader = json.optString("authorizationHeader").ifBlank { "Authorization" },
                authorizationScheme = json.optString("authorizationScheme").ifBlank { "Bearer" },
                headerFallback = json.optString("headerFallback").ifBlank { "X-EADS-Mobile-Session" },
                readonly = json.optBoolean("readonly", false),
                userId = json.optString("userId").takeIf { it.isNotBlank() && it != "null" },
                expiresAtEpochMillis = json.optLong("expiresAtEpochMillis").takeIf { it > 0 },
            )
        }.getOrNull()
    }

    fun save(session: MobileApiStoredSession) {
        val raw = JSONObject()
            .put("token", session.token)
            .put("apiBase", session.apiBase)
            .put("authorizationHeader", session.authorizationHeader)
            .put("authorizationScheme", session.authorizationScheme)
            .put("headerFallback", session.headerFallback)
            .put("readonly", session.readonly)
            .put("userId", session.userId)
            .put("expiresAtEpochMillis", session.expiresAtEpochMillis ?: 0L)
            .toString()
        preferences.edit().putString(KEY_SESSION, raw).commit()
    }

    fun clear() {
        // Clears the whole preferences file, not just the session key.
        preferences.edit().clear().commit()
    }

    companion object {
        private const val PREFS_NAME = "eads_mobile_api_session"
        private const val KEY_SESSION = "session"
        const val DEFAULT_API_BASE = "https://api.service.example"
    }
}
