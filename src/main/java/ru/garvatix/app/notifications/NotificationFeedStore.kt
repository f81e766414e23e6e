/*
 * Keeps a per-account notification feed in SharedPreferences as a JSON array and publishes it
 * through a StateFlow. Stores built over the same preferences share one flow through the companion
 * map. Each change runs under one global lock: read the stored list, change it, and write it back
 * through save, which updates the flow only after a successful commit. Stored items carry the
 * scope hash from notificationScope, and when the current scope differs from the saved one, reads
 * return an empty list until the next save overwrites it.
 */
package ru.garvatix.app.notifications

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.sync.SyncNotification

class NotificationFeedStore(
    private val context: Context,
) {
    private val preferences = context.getSharedPreferences("eads_notification_feed", Context.MODE_PRIVATE)
    /**
     * Android returns the same SharedPreferences object for the same file name, so every instance
     * maps to one flow and sees the others' writes.
     */
    private val state: MutableStateFlow<List<NotificationFeedItem>> = synchronized(states) {
        states.getOrPut(preferences) { MutableStateFlow(emptyList()) }
    }
    val items: StateFlow<List<NotificationFeedItem>> = state

    init { refresh() }

    fun refresh() = synchronized(lock) { state.value = readCurrent() }

    /**
     * Returns the items built from the input; duplicates reuse the stored id and read time, so a
     * repeated notification does not come back unread. With no scope, nothing is stored and the
     * result is empty.
     */
    fun add(items: List<SyncNotification>, routeIdHint: String? = null): List<NotificationFeedItem> = synchronized(lock) {
        val scope = notificationScope(context) ?: return@synchronized emptyList()
        val existing = readCurrent().associateBy { it.id }
        val appended = items.map { item ->
            // Same ticket and text within the same minute counts as the same notification.
            val duplicate = existing[item.id] ?: existing.values.firstOrNull { previous ->
                previous.ticketId == item.ticketId &&
                    previous.ticketNumber == item.ticketNumber &&
                    previous.title == item.title &&
                    previous.body == item.body &&
                    previous.happenedAtEpochMillis / 60_000 == item.happenedAtEpochMillis / 60_000
            }
            NotificationFeedItem(
                id = duplicate?.id ?: item.id,
                ticketId = item.ticketId,
                ticketNumber = item.ticketNumber,
                routeId = routeIdHint ?: duplicate?.routeId.orEmpty(),
                title = item.title,
                body = item.body,
                happenedAtEpochMillis = item.happenedAtEpochMillis,
                readAtEpochMillis = duplicate?.readAtEpochMillis ?: 0L,
                scope = scope,
            )
        }
        // Appended items come last, so associateBy lets them replace stored entries with the same
        // id; the list is then sorted newest first and cut to 100, though the returned list is not
        // cut.
        val merged = (existing.values + appended).associateBy { it.id }
        save(merged.values.sortedByDescending { it.happenedAtEpochMillis }.take(MAX_ITEMS))
        appended
    }

    fun markRead(id: String) = synchronized(lock) {
        // Only unread items get a timestamp; an item that is already read keeps its first read
        // time.
        val updated = readCurrent().map { if (it.id == id && it.readAtEpochMillis == 0L) it.copy(readAtEpochMillis = System.currentTimeMillis()) else it }
        save(updated)
    }

    fun markAllRead() = synchronized(lock) {
        val updated = readCurrent().map { if (it.readAtEpochMillis == 0L) it.copy(readAtEpochMillis = System.currentTimeMillis()) else it }
        save(updated)
    }

    fun clear() = synchronized(lock) {
        // This also removes the saved scope, so reads return empty until the next save.
        preferences.edit().clear().commit()
        state.value = emptyList()
    }

    private fun readCurrent(): List<NotificationFeedItem> {
        val scope = notificationScope(context) ?: return emptyList()
        if (preferences.getString(KEY_SCOPE, null) != scope) return emptyList()
        // Any parse error, such as malformed JSON or an entry without "id", gives an empty feed
        // instead of throwing.
        return runCatching {
            val encoded = preferences.getString(KEY_ITEMS, "[]")
            val array = JSONArray(encoded)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                NotificationFeedItem(
                    id = item.getString("id"),
                    ticketId = item.optString("ticketId"),
                    ticketNumber = item.optString("ticketNumber"),
                    routeId = item.optString("routeId"),
                    title = item.optString("title"),
                    body = item.optString("body"),
                    happenedAtEpochMillis = item.optLong("time"),
                    readAtEpochMillis = item.optLong("read"),
                    scope = scope,
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun save(items: List<NotificationFeedItem>) {
        val scope = notificationScope(context) ?: return
        val array = JSONArray()
        items.filter { it.scope == scope }.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("ticketId", item.ticketId)
                    .put("ticketNumber", item.ticketNumber)
                    .put("routeId", item.routeId)
                    .put("title", item.title)
                    .put("body", item.body)
                    .put("time", item.happenedAtEpochMillis)
                    .put("read", item.readAtEpochMillis),
            )
        }
        // commit writes synchronously and reports success, so the flow never shows data that
        // failed to persist.
        if (preferences.edit().putString(KEY_SCOPE, scope).putString(KEY_ITEMS, array.toString()).commit()) {
            state.value = items
        }
    }

    private companion object {
        const val KEY_SCOPE = "scope"
        const val KEY_ITEMS = "items"
        const val MAX_ITEMS = 100
        /**
         * The lock is shared by all instances, so instances over the same file cannot interleave
         * read-modify-write cycles.
         */
        val lock = Any()
        val states = mutableMapOf<SharedPreferences, MutableStateFlow<List<NotificationFeedItem>>>()
    }
}

// Hash of API base and user identity, so the feed is kept apart per account.
fun notificationScope(context: Context): String? {
    // Without a profile there is no scope, so the store reads as empty and skips writes.
    val profile = ProfileSettingsStore(context).load() ?: return null
    val session = MobileApiSessionStore(context).load()
    // Identity comes from the profile user id, then the session user id, then the sorted distinct
    // route usernames, and finally the company and full name.
    val identity = profile.userId?.takeIf { it.isNotBlank() }
        ?: session?.userId?.takeIf { it.isNotBlank() }
        ?: ConnectionSettingsStore(context).load().routes
            .map { it.username }
            .distinct()
            .sorted()
            .joinToString("|")
            .ifBlank { "${profile.companyName}|${profile.fullName}" }
    val api = (session?.apiBase ?: MobileApiSessionStore.DEFAULT_API_BASE).trimEnd('/').lowercase()
    return MessageDigest.getInstance("SHA-256")
        .digest("$api|$identity".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
