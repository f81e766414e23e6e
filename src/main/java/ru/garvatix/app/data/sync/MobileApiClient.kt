package ru.garvatix.app.data.sync

import org.json.JSONArray

/**
 * Rebuilds the route list in array order, so routes missing from the array are dropped.
 */
fun JSONArray.mergeRouteMetadata(connection: MailConnectionConfig): MailConnectionConfig {
    // If route ids repeat, associateBy keeps the last one.
    val previousRoutes = connection.routes.associateBy { it.routeId }
    val routes = (0 until length()).map { index ->
        val route = getJSONObject(index)
        // getString throws if "rid" is missing, which aborts the whole merge.
        val routeId = route.getString("rid")
        val previous = previousRoutes[routeId] ?: MailRouteConfig(
            routeId = routeId,
            cloudName = "",
            groundName = "",
            telegramTag = "",
            icon256 = "",
            realname256 = "",
            directory256 = ""
        )
        // optString returns an empty string for missing keys, so absent names overwrite stored
        // ones.
        previous.copy(
            cloudName = route.optString("cn"),
            groundName = route.optString("gt"),
            telegramTag = route.optString("tt")
        )
    }
    return connection.copy(routes = routes)
}
