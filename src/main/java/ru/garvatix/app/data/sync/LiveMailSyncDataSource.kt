/*
 * Pulls a ticket snapshot from IMAP mailboxes and turns it into a SyncResult. pullSnapshot checks
 * that routes exist. readSnapshot may first rebuild the route list from an access folder, then
 * filters and orders the routes. It then opens one store per grouped mailbox to read the profile
 * folder and each route folder, plus its archive folder when enabled. Parsed tickets build up in
 * one map keyed by route, which is flattened, sorted newest first and merged with the fallback
 * seed. File-level helpers build route ids and normalise dedup keys.
 */
package ru.garvatix.app.data.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.garvatix.app.data.FakeRepository
import ru.garvatix.app.data.SeedData
import ru.garvatix.app.data.local.AppDao
import ru.garvatix.app.data.local.AppDatabase
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.ProfileSettings

/**
 * routeFilterId narrows a sync to one route, and resolveAccessSync set to false skips the
 * access-folder refresh entirely.
 */
class LiveMailSyncDataSource(
    private val context: Context,
    private val connection: MailConnectionConfig = MailConnectionConfig.buildConfigDefault(),
    private val fallbackSeed: SeedData = FakeRepository.seedData(),
    private val currentProfile: ProfileSettings? = null,
    private val prioritizedRouteIds: Set<String> = emptySet(),
    private val routeFilterId: String? = null,
    private val syncArchives: Boolean = true,
    private val resolveAccessSync: Boolean = true
) : MailSyncDataSource {
    private val cursorStore = FolderSyncCursorStore(context)
    private val archiveSelectionStore = ArchiveSelectionStore(context)
    private val appVersionNoticeStore = AppVersionNoticeStore(context)
    private val connectionSettingsStore = ConnectionSettingsStore(context)
    /**
     * The database is opened only when the dao is first used, not when the source is built.
     */
    private val dao: AppDao by lazy { AppDatabase.getInstance(context).appDao() }
    private val parserVersionPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PARSER_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns an empty result without any network work when no routes are configured; any other
     * failure is logged and rethrown unchanged, so callers see the original exception.
     */
    override fun pullSnapshot(): SyncResult {
        if (!connection.hasConfiguredRoutes()) {
            return emptyResult("Почтовый канал не настроен")
        }
        return runCatching { readSnapshot() }
            .getOrElse { throwable ->
                Log.e(TAG, "Не удалось загрузить почту", throwable)
                throw throwable
            }
    }

    private fun readSnapshot(): SyncResult {
        ensureActiveParserVersion()
        // Both the constructor flag and shouldResolveAccess must agree before the extra round of
        // mailbox connections is made.
        val effectiveConnection = if (resolveAccessSync && shouldResolveAccess()) {
            resolveEffectiveConnection()
        } else {
            connection
        }
        // A filter id that matches no route leaves an empty route list rather than falling back to
        // all routes.
        val routeFilteredConnection = routeFilterId?.let { routeId ->
            effectiveConnection.copy(
                routes = effectiveConnection.routes.filter { route -> route.routeId == routeId }
            )
        } ?: effectiveConnection
        val prioritizedConnection = routeFilteredConnection.copy(
            routes = prioritizeRoutes(routeFilteredConnection.routes)
        )
        Log.d(
            TAG,
            "Старт IMAP синхронизации: mailboxes=${prioritizedConnection.groupedMailboxes().size}, routes=${prioritizedConnection.routes.size}, syncArchives=$syncArchives"
        )
        // One map is shared by every mailbox and route, so syncRouteFolder calls add to the same
        // collection across the whole loop.
        val liveTicketsByRoute = loadExistingTicketsByRoute()
        val silentNotificationRouteIds = linkedSetOf<String>()
        // Across mailboxes only the newer profile name candidate is kept, through
        // selectNewerProfileName.
        var resolvedProfileName: ProfileNameCandidate? = null
        prioritizedConnection.groupedMailboxes().forEach { mailbox ->
            val store = createSession().getStore(PROTOCOL)
            try {
                store.connect(prioritizedConnection.host, prioritizedConnection.port, mailbox.username, mailbox.password)
                Log.d(TAG, "IMAP подключение установлено: ${mailbox.username}")
                resolvedProfileName = selectNewerProfileName(
                    current = resolvedProfileName,
                    candidate = syncProfileFolder(store, prioritizedConnection)
                )
                mailbox.routes.forEach { route ->
                    syncRouteFolder(
                        store = store,
                        route = route,
                        folderName = route.folder,
                        routeId = route.routeId,
                        liveTicketsByRoute = liveTicketsByRoute,
                        silentNotificationRouteIds = silentNotificationRouteIds,
                        isArchiveSync = false,
                        isSilentImport = true
                    )
                    // The archive folder is synced under a distinct route id, for example "42_7"
                    // becomes "42_7::archive", and only when both the global flag and the
                    // per-route selection are on.
                    if (syncArchives && archiveSelectionStore.isEnabled(route.routeId)) {
                        syncRouteFolder(
                            store = store,
                            route = route,
                            folderName = route.archiveFolder,
                            routeId = route.routeId + "::archive",
                            liveTicketsByRoute = liveTicketsByRoute,
                            silentNotificationRouteIds = silentNotificationRouteIds,
                            isArchiveSync = true,
                            isSilentImport = true
                        )
                    }
                }
            } finally {
                closeQuietly(store)
            }
        }
        // Tickets from all routes are flattened into one list, newest updatedAtMillis first.
        val liveTickets = liveTicketsByRoute.values.flatMap { it.values }.sortedByDescending { it.updatedAtMillis }
        Log.d(TAG, "Распознано итоговых заявок ЕАДС: ${liveTickets.size}")
        // This runs after every mailbox is read, so only the final chosen candidate, possibly
        // null, is persisted.
        persistProfileNameCandidate(resolvedProfileName)
        val payload = mergeWithFallback(
            liveTickets = liveTickets,
            effectiveConnection = effectiveConnection,
            profileNameOverride = resolvedProfileName?.fullName
        )
        // The source name comes from the access-resolved connection, before route filtering and
        // ordering.
        return SyncResult(
            payload = payload,
            updatedAtMillis = System.currentTimeMillis(),
            source = buildSourceName(effectiveConnection),
            silentNotificationRouteIds = silentNotificationRouteIds
        )
    }

    // Routes listed in prioritizedRouteIds come first, in the order they are listed.
    private fun prioritizeRoutes(routes: List<MailRouteConfig>): List<MailRouteConfig> {
        if (routes.isEmpty()) {
            return routes
        }
        // Builds a position lookup from the set. For prioritized ids {"b", "a"}, "b" sorts before
        // "a", and every unlisted route gets Int.MAX_VALUE, so it follows them, ordered by
        // groupName and then folderName.
        val priority = prioritizedRouteIds.withIndex().associate { indexedRoute ->
            indexedRoute.value to indexedRoute.index
        }
        return routes.sortedWith(
            compareBy<MailRouteConfig> { route -> priority[route.routeId] ?: Int.MAX_VALUE }
                .thenBy { route -> route.groupName }
                .thenBy { route -> route.folderName }
        )
    }

    private fun resolveEffectiveConnection(): MailConnectionConfig {
        // With no profile, or a blank trimmed userId, the configured connection is used as is.
        val profile = currentProfile ?: return connection
        val login = profile.userId?.trim().orEmpty()
        if (login.isBlank()) {
            return connection
        }

        var latestAccessUserInfo: AccessCandidate? = null
        // The access folders are read through the original connection's mailboxes, not the
        // filtered or reordered ones.
        connection.groupedMailboxes().forEach { mailbox ->
            val store = createSession().getStore(PROTOCOL)
            try {
                // Failures are logged for each mailbox, so one unreachable mailbox does not stop
                // the others from being checked.
                runCatching {
                    store.connect(connection.host, connection.port, mailbox.username, mailbox.password)
                    latestAccessUserInfo = selectNewerAccessCandidate(
                        current = latestAccessUserInfo,
                        candidate = syncAccessFolder(store, login)
                    )
                }.onFailure { throwable ->
                    Log.w(TAG, "Не удалось обновить ACCESS для ${mailbox.username}: ${throwable.message}")
                }
            } finally {
                closeQuietly(store)
            }
        }

        // If no mailbox produced an access record, the configured routes stay in effect.
        val remoteUserInfo = latestAccessUserInfo
            ?: return connection

        // The version notice and the send flag are saved before the revocation check, so they are
        // stored even when the exception below is thrown.
        appVersionNoticeStore.save(remoteUserInfo.androidVersion)
        persistProfileAccessCandidate(remoteUserInfo.canSendUk)
        // An access record with no routes is treated as revoked access, and the exception
        // propagates out through pullSnapshot.
        if (remoteUserInfo.routes.isEmpty()) {
            throw AccessRevokedException(login)
        }

        // distinctBy keeps the first route seen for each routeId and drops later duplicates.
        val updatedConnection = connection.copy(
            routes = remoteUserInfo.routes.distinctBy { route -> route.routeId }
        )
        // List equality is element by element and order-sensitive, so a mere reordering of the
        // same routes also triggers a save.
        if (updatedConnection.routes != connection.routes) {
            persistConnectionUpdate(
                previousConnection = connection,
                updatedConnection = updatedConnection
            )
        }
        return updatedConnection
    }

    private companion object {
        const val TAG = "LiveMailSync"
        const val MAX_MESSAGES = 200
        const val PROTOCOL = "imaps"
        const val TIMEOUT_MILLIS = 10_000
        const val ACCESS_FOLDER = "EADS_ACCESS"
        const val PROFILE_FOLDER = "EADS_PROFILE"
        const val PARSER_PREFS_NAME = "eads_sync_parser_state"
        const val KEY_ACTIVE_PARSER_VERSION = "active_parser_version"
        const val ACTIVE_PARSER_VERSION = 11
        const val ACCESS_SYNC_MIN_INTERVAL_MILLIS = 60_000L
        const val ARCHIVE_BATCH_SIZE = 25
        const val SUBJECT_MARKER = "[ЕАДС]"

        // Shared by all instances so that access refreshes are throttled process-wide.
        @Volatile
        var lastAccessResolveAttemptAtMillis = 0L

        val DISPLAY_ZONE: ZoneId = ZoneId.systemDefault()
        val DATE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        val HISTORY_TIMESTAMP_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        val FULL_DATE_TIME = Regex("\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2}:\\d{2}")
        val HISTORY_LINE = Regex("^(\\d{2}\\.\\d{2}\\.\\d{4} \\d{2}:\\d{2})\\s+(.+)$")
        /**
         * DOT_MATCHES_ALL lets the block span lines, and the lazy quantifier stops at the first
         * closing marker.
         */
        val METADATA_BLOCK = Regex("---EADS-META---(.*?)---/EADS-META---", setOf(RegexOption.DOT_MATCHES_ALL))
        val HTML_TAGS = Regex("<[^>]+>")
        val HTML_SPACE = Regex("&nbsp;|&#160;")
        val TELEGRAM_BOT_LINK = Regex("\\[Диспетчер Бот\\]\\(https?://[^)]+\\)\\s*")
        val MARKDOWN_LINK = Regex("\\[([^\\]]+)]\\(https?://[^)]+\\)")
        val MULTIPLE_EMPTY_LINES = Regex("\\n{3,}")
        val RAW_SUBJECT_PREFIX = Regex("^\\[ЕАДС]\\[[^]]+]\\[[^]]+]\\[[^]]+]")
        /**
         * Captures the third and fourth bracket groups and the trailing text; "[ЕАДС][a][b][c]
         * text" yields "b", "c" and "text".
         */
        val SUBJECT_FALLBACK = Regex("^\\[ЕАДС]\\[[^]]+]\\[([^]]+)]\\[([^]]+)]\\s*(.*)$")
    }
}

/**
 * Trimmed ids decide the result: chat " 100 " with topic "5" gives "100_5", and chat only gives
 * "100". No chat gives "legacy:" plus the folder, even when a topic is present.
 */
private fun buildRouteId(
    chatId: String?,
    topicId: String?,
    folder: String,
): String {
    val safeChat = chatId?.trim().orEmpty()
    val safeTopic = topicId?.trim().orEmpty()
    return when {
        safeChat.isNotBlank() && safeTopic.isNotBlank() -> "${safeChat}_$safeTopic"
        safeChat.isNotBlank() -> safeChat
        else -> "legacy:$folder"
    }
}

/**
 * Collapses runs of whitespace and lowercases without reference to the device locale, so "  Foo \n
 * Bar " becomes "foo bar".
 */
private fun normalizeDedupKey(value: String): String =
    value
        .trim()
        .replace(Regex("\\s+"), " ")
        .lowercase()
