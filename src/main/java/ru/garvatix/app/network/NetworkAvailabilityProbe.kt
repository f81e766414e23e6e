/*
 * Classifies connectivity in two stages: a quick check of the active network's capabilities, then
 * a live HTTP request to the default API base on the IO dispatcher. detect returns OFFLINE when
 * either stage fails and GLOBAL otherwise. The reachability check tries a HEAD request first and
 * falls back to a GET request only when the HEAD attempt throws.
 */
package ru.garvatix.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.local.MobileApiSessionStore

object NetworkAvailabilityProbe {
    suspend fun detect(context: Context): NetworkAvailability {
        if (!hasAnyNetwork(context)) {
            return NetworkAvailability.OFFLINE
        }
        // The blocking network calls run on Dispatchers.IO, so callers on the main dispatcher are
        // not blocked while the probe waits.
        return if (withContext(Dispatchers.IO) { canReachHttp(MobileApiSessionStore.DEFAULT_API_BASE) }) {
            NetworkAvailability.GLOBAL
        } else {
            NetworkAvailability.OFFLINE
        }
    }

    private fun hasAnyNetwork(context: Context): Boolean {
        // A missing service, active network or capabilities object counts as no network instead of
        // throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun canReachHttp(baseUrl: String): Boolean {
        return runCatching {
            val connection = (URL(baseUrl).openConnection() as HttpsURLConnection).apply {
                requestMethod = "HEAD"
                // Connect and read each wait up to 1,500 ms, so with the GET fallback the probe
                // can spend about six seconds in those phases.
                connectTimeout = 1_500
                readTimeout = 1_500
                instanceFollowRedirects = true
            }
            try {
                connection.connect()
                // Redirects are followed first, so the final status decides: a 301 leading to a
                // 200 page gives true, while a 404 gives false with no GET retry because nothing
                // threw.
                connection.responseCode in 200..399
            } finally {
                connection.disconnect()
            }
        }.getOrElse {
            // The HEAD probe threw; retry once with a plain GET request.
            runCatching {
                val connection = (URL(baseUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 1_500
                    readTimeout = 1_500
                    instanceFollowRedirects = true
                }
                try {
                    connection.connect()
                    connection.responseCode in 200..399
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)
        }
    }
}
