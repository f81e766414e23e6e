/*
 * Turns a user profile and mail connection settings into a shareable connection code, and turns
 * such a code back into them. encode writes the profile fields and every route to JSON,
 * Base64url-encodes it and hands that text to ConnectionCodeCrypto to be sealed. decode takes the
 * reverse path: it unseals, Base64-decodes and parses JSON, and if that gives no usable result it
 * tries a pipe-separated username|password|folder text instead. Host and port are never written
 * into the code, so decode always copies them from the fallback connection the caller passes in.
 */
package ru.garvatix.app.data.sync

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.model.UserRole

object ConnectionCodeCodec {
    /**
     * Role is always written as the fixed text USER, whatever the profile holds.
     */
    fun encode(profile: ProfileSettings, config: MailConnectionConfig): String {
        val payload = JSONObject()
            .put("", 2)
            .put("uid", profile.userId)
            .put("", config.mobileAuthVersion)
            .put("", profile.companyName)
            .put("", profile.fullName)
            .put("", "USER")
            .put("", profile.canSendUk)
            .put(
                "routes",
                JSONArray().apply {
                    // Each route is written in full, including its username and password, so the
                    // code alone carries the mail login for every route.
                    config.routes.forEach { route ->
                        put(
                            JSONObject()
                                .put("", route.routeId)
                                .put("", route.companyName)
                                .put("", route.groupTitle)
                                .put("tt", route.topicTitle)
                                .put("", route.username)
                                .put("", route.password)
                                .put("", route.folder)
                                .put("", route.archiveFolder),
                        )
                    }
                },
            )
            .toString()

        // URL_SAFE with NO_WRAP gives one line of text that uses - and _ in place of + and /, so
        // the text can be passed on without line breaks.
        val encoded = Base64.encodeToString(
            payload.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP,
        ).trimEnd(*charArrayOf())
        // The Base64 text, not the raw JSON, is what gets sealed, so decode must unseal before it
        // Base64-decodes.
        return ConnectionCodeCrypto.encode(encoded)
    }

    /**
     * Returns null only when the code is blank or neither format yields a result. fallbackProfile
     * fills blank profile fields and is required for the pipe format. fallbackConnection supplies
     * host, port, the default folder and, as a last resort, the routes.
     */
    fun decode(
        code: String,
        fallbackProfile: ProfileSettings?,
        fallbackConnection: MailConnectionConfig,
    ): DecodedConnectionCode? {
        val normalized = code.trim()
        if (normalized.isBlank()) return null
        // If unsealing returns null (wrong prefix, bad Base64 or a tag mismatch), the trimmed
        // input itself goes to the parsers, so unsealed Base64 JSON or pipe text is still read.
        val decoded = ConnectionCodeCrypto.decode(normalized) ?: normalized

        // Any exception from Base64 or JSON parsing becomes null here, which sends control on to
        // the pipe format.
        val jsonDecoded = runCatching {
            val raw = String(
                Base64.decode(decoded.normalizeBase64Url(), Base64.URL_SAFE or Base64.NO_WRAP),
                Charsets.UTF_8,
            )
            val json = JSONObject(raw)
            // Routes are decoded before the profile because a blank company name is filled from
            // them.
            val routes = decodeRoutes(json, fallbackProfile, fallbackConnection)
            DecodedConnectionCode(
                profile = ProfileSettings(
                    userId = json.opt("uid")?.toString()?.takeIf { it.isNotBlank() },
                    companyName = json.optString("").ifBlank {
                        // When the company field is blank, the company is taken from the routes
                        // only if all of them share one: routes of A and A give A, while A and B
                        // give null, so the profile's company or an empty string is used.
                        routes.map { it.companyName }.distinct().singleOrNull()
                            ?: fallbackProfile?.companyName.orEmpty()
                    },
                    fullName = json.optString("").ifBlank { fallbackProfile?.fullName.orEmpty() },
                    role = UserRole.USER,
                    canSendUk = json.optBoolean("", fallbackProfile?.canSendUk ?: false),
                ),
                connection = MailConnectionConfig(
                    host = fallbackConnection.host,
                    port = fallbackConnection.port,
                    routes = routes,
                    mobileAuthVersion = json.optInt("", 1).coerceAtLeast(1),
                ),
            )
        }.getOrNull()

        // The JSON result is accepted only with a non-blank company name, a non-blank full name
        // and routes that hasConfiguredRoutes accepts; otherwise the same text is retried as pipe
        // format.
        if (
            jsonDecoded != null &&
            jsonDecoded.profile.companyName.isNotBlank() &&
            jsonDecoded.profile.fullName.isNotBlank() &&
            jsonDecoded.connection.hasConfiguredRoutes()
        ) {
            return jsonDecoded
        }

        // "u|p" gives a route with the fallback folder and routeId legacy:<that folder>, while
        // "u|p|INBOX" gives folder INBOX and routeId legacy:INBOX; parts after the third are
        // ignored.
        val parts = decoded.split("|")
        if (parts.size >= 2 && fallbackProfile != null) {
            val route = MailRouteConfig(
                routeId = "legacy:${parts.getOrNull(2)?.trim().orEmpty().ifBlank { fallbackConnection.folder }}",
                companyName = fallbackProfile.companyName,
                groupTitle = "",
                topicTitle = "",
                username = parts[0].trim(),
                password = parts[1].trim(),
                folder = parts.getOrNull(2)?.trim().orEmpty().ifBlank { fallbackConnection.folder },
            )
            // The fallback profile is returned unchanged, since this format carries no profile
            // fields, and mobileAuthVersion is not set here.
            return DecodedConnectionCode(
                profile = fallbackProfile,
                connection = MailConnectionConfig(
                    host = fallbackConnection.host,
                    port = fallbackConnection.port,
                    routes = listOf(route),
                ),
            )
        }
        return null
    }

    /**
     * Picks routes in three stages: the valid entries of the routes array; if there are none, one
     * route from top-level credential fields; if those are incomplete, the fallback connection's
     * routes as they are.
     */
    private fun decodeRoutes(
        json: JSONObject,
        fallbackProfile: ProfileSettings?,
        fallbackConnection: MailConnectionConfig,
    ): List<MailRouteConfig> {
        val array = json.optJSONArray("routes")
        val routesFromArray = buildList {
            if (array != null) {
                for (index in 0 until array.length()) {
                    // Array entries that are not JSON objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val folder = item.optString("").ifBlank { fallbackConnection.folder }
                    val username = item.optString("")
                    val password = item.optString("")
                    val apiRouteId = item.optString("").trim()
                    // An explicit route id wins; otherwise buildRouteId derives one from the chat
                    // and topic fields.
                    val routeId = apiRouteId.ifBlank {
                        buildRouteId(
                            chatId = item.optString(""),
                            topicId = item.optString(""),
                            folder = folder,
                        )
                    }
                    // folder is blank here only if the entry and the fallback connection both have
                    // a blank folder.
                    val hasMailCredentials = username.isNotBlank() && password.isNotBlank() && folder.isNotBlank()
                    val hasPartialMailCredentials = username.isNotBlank() || password.isNotBlank()
                    // Routes with incomplete mail credentials are dropped.
                    if (hasPartialMailCredentials && !hasMailCredentials) {
                        continue
                    }
                    // An entry that has an id but no username or password is kept with blank
                    // credentials. An entry with a username but no password was already dropped
                    // above, even if it has an id. An entry with neither an id nor credentials is
                    // dropped here.
                    if (apiRouteId.isNotBlank() || hasMailCredentials) {
                        add(
                            MailRouteConfig(
                                routeId = routeId,
                                companyName = item.optString("").ifBlank { fallbackProfile?.companyName.orEmpty() },
                                groupTitle = item.optString(""),
                                topicTitle = item.optString("tt"),
                                username = username,
                                password = password,
                                folder = folder,
                                archiveFolder = item.optString("").ifBlank { "${folder}_ARCHIVE" },
                            ),
                        )
                    }
                }
            }
        }
        // The top-level legacy fields are read only when the array is missing or yields no route.
        if (routesFromArray.isNotEmpty()) return routesFromArray

        val legacyUsername = json.optString("")
        val legacyPassword = json.optString("")
        val legacyFolder = json.optString("").ifBlank { fallbackConnection.folder }
        if (legacyUsername.isNotBlank() && legacyPassword.isNotBlank() && legacyFolder.isNotBlank()) {
            return listOf(
                MailRouteConfig(
                    routeId = buildRouteId(chatId = null, topicId = null, folder = legacyFolder),
                    companyName = json.optString("").ifBlank { fallbackProfile?.companyName.orEmpty() },
                    groupTitle = "",
                    topicTitle = "",
                    username = legacyUsername,
                    password = legacyPassword,
                    folder = legacyFolder,
                    archiveFolder = "${legacyFolder}_ARCHIVE",
                ),
            )
        }
        // These routes are returned as they are, so decode can succeed with routes that were never
        // in the code.
        return fallbackConnection.routes
    }

    /**
     * Chat 100 with topic 7 gives 100_7, and chat 100 with a blank topic gives 100; a blank chat
     * gives legacy:<folder> even when a topic is present.
     */
    private fun buildRouteId(
        chatId: String?,
        topicId: String?,
        folder: String,
    ): String {
        val normalizedChatId = chatId?.trim().orEmpty()
        val normalizedTopicId = topicId?.trim().orEmpty()
        return when {
            normalizedChatId.isNotBlank() && normalizedTopicId.isNotBlank() -> "${normalizedChatId}_${normalizedTopicId}"
            normalizedChatId.isNotBlank() -> normalizedChatId
            else -> "legacy:$folder"
        }
    }

    /**
     * Restores '=' padding to a multiple of four characters: length 10 gets (4 - 2) % 4 = 2
     * characters, and length 12 gets none.
     */
    private fun String.normalizeBase64Url(): String {
        val padding = (4 - length % 4) % 4
        return this + "=".repeat(padding)
    }
}
