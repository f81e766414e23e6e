/*
 * Persists mail connection settings in private shared preferences. load prefers a stored JSON list
 * of routes, with host and port still taken from the build defaults. Without routes it falls back
 * to the older single-account keys, building one "legacy:<folder>" route when username, password
 * and folder are all non-blank, or else using the default routes. save writes the route JSON and
 * removes the older keys. Writes use apply, so they reach disk asynchronously.
 */
package ru.garvatix.app.data.local

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.sync.MailConnectionConfig
import ru.garvatix.app.data.sync.MailRouteConfig

class ConnectionSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): MailConnectionConfig {
        val defaults = MailConnectionConfig.buildConfigDefault()
        // A missing value, unparsable JSON or an empty array all give an empty list, which sends
        // load down the legacy path.
        val routes = preferences.getString(KEY_ROUTES_JSON, null)?.let { decodeRoutes(it) }.orEmpty()
        if (routes.isNotEmpty()) {
            return MailConnectionConfig(
                host = defaults.host,
                port = defaults.port,
                routes = routes,
                mobileAuthVersion = preferences.getInt(KEY_MOBILE_AUTH_VERSION, 1),
            )
        }
        // Each legacy key falls back to its own default separately, so a stored username can be
        // paired with the default password.
        val username = preferences.getString(KEY_USERNAME, defaults.username).orEmpty()
        val password = preferences.getString(KEY_PASSWORD, defaults.password).orEmpty()
        val folder = preferences.getString(KEY_FOLDER, defaults.folder).orEmpty()
        val legacyRoute = if (username.isNotBlank() && password.isNotBlank() && folder.isNotBlank()) {
            listOf(MailRouteConfig("legacy:$folder", "ЕАДС", "", "", username, password, folder))
        } else {
            defaults.routes
        }
        // This path passes no mobileAuthVersion, so any stored value is not used here.
        return MailConnectionConfig(defaults.host, defaults.port, legacyRoute)
    }

    /**
     * If config.routes is empty, an empty array is stored, which load treats as no routes. Because
     * the legacy keys are removed here, load then builds the route from the default username,
     * password and folder, or uses the default routes.
     */
    fun save(config: MailConnectionConfig) {
        preferences.edit()
            .putString(KEY_ROUTES_JSON, encodeRoutes(config.routes))
            .putInt(KEY_MOBILE_AUTH_VERSION, config.mobileAuthVersion)
            .remove(KEY_HOST)
            .remove(KEY_PORT)
            .remove(KEY_USERNAME)
            .remove(KEY_PASSWORD)
            .remove(KEY_FOLDER)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private fun encodeRoutes(routes: List<MailRouteConfig>): String =
        JSONArray().also { array ->
            routes.forEach { route ->
                array.put(
                    JSONObject()
                        .put("routeId", route.routeId)
                        .put("companyName", route.companyName)
                        .put("groupTitle", route.groupTitle)
                        .put("topicTitle", route.topicTitle)
                        .put("username", route.username)
                        .put("password", route.password)
                        .put("folder", route.folder)
                        .put("archiveFolder", route.archiveFolder),
                )
            }
        }.toString()

    /**
     * Entries that are not objects are skipped, and missing fields become "". A blank
     * archiveFolder becomes the folder plus "_ARCHIVE", so folder "INBOX" gives "INBOX_ARCHIVE".
     */
    private fun decodeRoutes(raw: String): List<MailRouteConfig> = runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    MailRouteConfig(
                        routeId = item.optString("routeId"),
                        companyName = item.optString("companyName"),
                        groupTitle = item.optString("groupTitle"),
                        topicTitle = item.optString("topicTitle"),
                        username = item.optString("username"),
                        password = item.optString("password"),
                        folder = item.optString("folder"),
                        archiveFolder = item.optString("archiveFolder").ifBlank {
                            item.optString("folder") + "_ARCHIVE"
                        },
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())

    private companion object {
        private const val PREFS_NAME = "eads_connection"
        // The host and port keys are only removed in save and are never read; load takes both from
        // the defaults.
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_FOLDER = "folder"
        private const val KEY_ROUTES_JSON = "routes_json"
        private const val KEY_MOBILE_AUTH_VERSION = "mobile_auth_version"
    }
}
