/*
 * Pulls one sync pass from a mobile API for the saved profile and returns a SyncResult whose
 * settings writes are put off until a commit callback runs. pullSnapshot either reuses a stored
 * session or bootstraps a new one. For each selected route it then asks for a live snapshot or
 * delta and, if needed, one archive page, and merges the results into a map of tickets keyed by
 * id, seeded from the local cache. Ticket parsing joins change records (parseEvents, buildEvent)
 * with history read from ticket content. Nested functions share mutable locals (session,
 * profileForSync, connectionForSync, silentEventIds), and afterCommit saves these only while
 * ensureActive still passes and the cache generation is unchanged.
 */
package ru.garvatix.app.data.sync

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.local.AccessSessionManager
import ru.garvatix.app.data.local.AppDao
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.CallRecordingJson
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.MobileApiStoredSession
import ru.garvatix.app.data.local.MobileSyncCheckpointEntity
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.toDomain
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRole
import ru.garvatix.app.model.UserRouteAccess
import ru.garvatix.app.model.isAudioAttachment

/**
 * Holds the inputs of one sync request. archivePageRouteId, when set, overrides routeFilterId in
 * route selection and makes that route's pass archive-only. isActive is polled by ensureActive, so
 * a cancellation surfaces as an IllegalStateException, not a return value.
 */
class MobileApiSyncDataSource(
    context: Context,
    private val dao: AppDao,
    private val connection: MailConnectionConfig,
    private val currentProfile: ProfileSettings?,
    private val prioritizedRouteIds: Set<String>,
    private val routeFilterId: String?,
    private val syncArchives: Boolean,
    private val archivePageRouteId: String? = null,
    private val isActive: () -> Boolean = { true },
    private val client: MobileApiClient = MobileApiClient(),
    private val forceSessionRefresh: Boolean = false
) : MailSyncDataSource {
    // Taken at construction, not when pullSnapshot runs. It becomes requestStartedAt, the
    // reference point of the live-checkpoint reuse window, so a long gap before the call widens
    // that window.
    private val enqueuedAt = System.currentTimeMillis()
    // All stores below are built from the application context, not from the given context.
    private val appContext = context.applicationContext
    private val archiveSelectionStore = ArchiveSelectionStore(appContext)
    private val sessionStore = MobileApiSessionStore(appContext)
    private val appVersionNoticeStore = AppVersionNoticeStore(appContext)
    private val profileSettingsStore = ProfileSettingsStore(appContext)
    private val connectionSettingsStore = ConnectionSettingsStore(appContext)

    // One event parsed from a change record. silent is true for events expanded from SNAPSHOT
    // changes, and their ids end up in silentNotificationIds.
    internal data class ApiEventRecord(
        val ticketId: String,
        val event: TicketEvent,
        val silent: Boolean = false
    )

    // Throws MobileApiException when no saved profile exists or it belongs to another user than
    // currentProfile. Throws IllegalStateException from ensureActive, and IllegalArgumentException
    // from the require checks on malformed responses.
    override fun pullSnapshot(): SyncResult {
        // The saved profile must carry the same userId as currentProfile. If currentProfile is
        // null, only a saved profile with a null userId passes, and that one then fails at the
        // currentUserId check.
        val boundProfile = profileSettingsStore.load()
            ?.takeIf { it.userId == currentProfile?.userId }
            ?: throw MobileApiException("Нет рабочего профиля", false)
        // Captured before any network call. afterCommit compares the live generation with this
        // value, so a cache reset during the sync stops the settings writes.
        val boundGeneration = dao.cacheGeneration() ?: 0L
        val requestStartedAt = enqueuedAt
        val boundConnection = connectionSettingsStore.load()
        // Fails on cancellation, on a thread interrupt, on a change of saved user, or on any
        // change to the saved connection settings. It runs after every network call and again
        // inside the commit.
        fun ensureActive() {
            check(isActive() && !Thread.currentThread().isInterrupted) { "Sync cancelled" }
            check(profileSettingsStore.load()?.userId == boundProfile.userId) { "Sync user changed" }
            check(connectionSettingsStore.load() == boundConnection) { "Sync access changed" }
        }
        ensureActive()
        var profileForSync = boundProfile
        var connectionForSync = boundConnection
        var pendingAppVersion: String? = null
        var authorizationRefreshUsed = false
        // Always encodes the bound profile and connection, not the updated ones. It keeps the
        // local isSharedDevice flag, adopts any fallback connection, and holds the reported
        // Android version for the commit.
        fun bootstrapSession(): MobileApiSession {
            ensureActive()
            val response = client.bootstrap(
                ConnectionCodeCodec.encode(boundProfile, boundConnection),
                boundConnection
            )
            profileForSync = response.profile?.copy(
                isSharedDevice = boundProfile.isSharedDevice
            ) ?: boundProfile
            connectionForSync = response.fallbackConnection ?: boundConnection
            pendingAppVersion = response.androidVersion
            return response.session
        }
        val storedSession = sessionStore.load()
        // A stored session is reused only when no refresh is forced, the user matches, the base is
        // the default one, and it expires more than 30 s from now. A null expiry counts as 0.
        // Example: expiry at now+20 000 ms fails the check and triggers bootstrap.
        var session = storedSession?.takeIf {
            !forceSessionRefresh &&
                it.userId == boundProfile.userId && it.apiBase == MobileApiSessionStore.DEFAULT_API_BASE &&
                (it.expiresAtEpochMillis ?: 0L) > System.currentTimeMillis() + 30_000L
        }?.let {
            MobileApiSession(
                it.token, it.apiBase, it.authorizationHeader, it.authorizationScheme,
                it.headerFallback, it.readonly, it.expiresAtEpochMillis
            )
        } ?: bootstrapSession()
        // The session's apiBase keys every checkpoint read and written below, and it is passed to
        // the commit as apiBase.
        val companySlug = session.apiBase
        val currentUserId = boundProfile.userId ?: error("Missing user id")
        // True when there was no stored session, or when the session now in use has the same base.
        // A bootstrap onto another base makes this false.
        val canReuseTickets = storedSession == null || storedSession.apiBase == companySlug
        val cachedUser = dao.getCurrentUser()
        // Cached tickets are reused only for the same user and base, and only when the DAO reports
        // no other mobile scope for this user. Otherwise every route starts from an empty ticket
        // set.
        val canUseIncrementalCache = cachedUser?.id == currentUserId &&
            canReuseTickets && !dao.hasOtherMobileScope(currentUserId, companySlug)
        val existingTickets = if (canUseIncrementalCache) loadExistingTickets() else emptyList()
        // Working set of tickets. Each live-synced route replaces its own slice, and archive pages
        // add to it.
        val existingTicketsById = existingTickets.associateBy { it.id }.toMutableMap()
        val parsedCheckpoints = mutableListOf<MobileSyncCheckpointEntity>()
        // Routes that received a live sync in this run. Only their checkpoints get liveAppliedAt
        // restamped at commit time.
        val liveReconciledRoutes = mutableSetOf<String>()
        val silentEventIds = linkedSetOf<String>()

        // The archive cursor is sent only for archive-only requests. This is a local function
        // reading the session variable, so after a re-bootstrap it uses the new session.
        fun requestSync(
            routeId: String,
            archiveOnly: Boolean,
            checkpoint: MobileSyncCheckpointEntity
        ) = client.sync(
            session, routeId, archiveOnly, if (archiveOnly) checkpoint.archiveCursor else null,
            ARCHIVE_PAGE_SIZE,
            checkpoint.cursor,
            checkpoint.scope,
            checkpoint.state,
            archiveOnly
        )

        // A 401 triggers at most one re-bootstrap for the whole pullSnapshot, because
        // authorizationRefreshUsed is shared by all routes, and the request is then repeated once.
        // Any other failure, or a second 401, is rethrown.
        fun collectSync(routeId: String, checkpoint: MobileSyncCheckpointEntity, archiveOnly: Boolean): JSONObject {
            val response = try {
                requestSync(routeId, archiveOnly, checkpoint)
            } catch (error: MobileApiException) {
                // Checked before retrying, so a cancelled or rebound sync does not bootstrap a new
                // session.
                ensureActive()
                if (error.statusCode == 401 && !authorizationRefreshUsed) {
                    authorizationRefreshUsed = true
                    session = bootstrapSession()
                    requestSync(routeId, archiveOnly, checkpoint)
                } else throw error
            }
            ensureActive()
            // A response without a routes array is rejected, because the route list defines what
            // the user may access.
            require(response.has("routes")) { "Sync response has no access scope" }
            // A profile block for another user aborts the sync. Missing fields keep their current
            // values.
            response.optJSONObject("profile")?.let { profileJson ->
                require(profileJson.optString("user_id") == currentUserId) { "Sync user mismatch" }
                profileForSync = profileForSync.copy(
                    fullName = profileJson.optString("full_name", profileForSync.fullName),
                    companyName = profileJson.optString("company_name", profileForSync.companyName),
                    canSendUk = profileJson.optBoolean("can_send_uk", profileForSync.canSendUk)
                )
            }
            response.optJSONObject("app_policy")?.let {
                pendingAppVersion = it.optString("android_version")
            }
            // readonly keeps its current value when absent, but a missing expires_at_epoch_millis
            // becomes 0. A stored session with expiry 0 fails the 30 s check on the next run.
            response.optJSONObject("session")?.let { sessionJson ->
                session = session.copy(
                    readonly = sessionJson.optBoolean("readonly", session.readonly),
                    expiresAtEpochMillis = sessionJson.optLong("expires_at_epoch_millis")
                )
            }
            // Every response can change the route list, and later steps check routes against this
            // updated connection.
            connectionForSync = response.getJSONArray("routes").mergeRouteMetadata(connectionForSync)
            return response
        }

        val initialRoutes = selectRoutes(connectionForSync.routes)
        // With no route selected, one request with a blank route id is made only to fetch route
        // metadata. Selection is then repeated on the merged list.
        if (initialRoutes.isEmpty()) {
            collectSync("", MobileSyncCheckpointEntity(currentUserId, companySlug, ""), archiveOnly = false)
        }
        val routesToRead = if (initialRoutes.isEmpty()) selectRoutes(connectionForSync.routes) else initialRoutes
        for (route in routesToRead) {
            // Skips routes that a response earlier in this loop removed from the connection.
            if (connectionForSync.routes.none { it.routeId == route.routeId }) continue
            var checkpoint = dao.getMobileCheckpoint(currentUserId, companySlug, route.routeId)
                ?: MobileSyncCheckpointEntity(currentUserId, companySlug, route.routeId)
            val existingForRoute = existingTicketsById.values
                .filter { it.routeId == route.routeId }
            // A missing cursor, scope or state, or a mismatch between the stored active ids and
            // the cached active tickets, clears the live state. This forces a full snapshot, and
            // liveAppliedAt 0 blocks reuse.
            if (checkpoint.cursor == null || checkpoint.scope.isNullOrBlank() ||
                checkpoint.state.isNullOrBlank() || checkpoint.activeIds != activeTicketIds(existingForRoute)
            ) {
                checkpoint = checkpoint.copy(cursor = null, scope = null, state = null, liveAppliedAt = 0L)
            }
            // The route chosen for an archive page skips the live sync and goes straight to the
            // archive step.
            val selectedArchiveOnly = archivePageRouteId == route.routeId
            // A live checkpoint applied after, or less than 2 s before, this sync was queued is reused.
            val canUseLiveCheckpoint = !forceSessionRefresh && checkpoint.cursor != null &&
                if (checkpoint.liveAppliedAt >= requestStartedAt) true
                else requestStartedAt - checkpoint.liveAppliedAt in 0L..1_999L
            // Example of the window: with requestStartedAt 10 000 and liveAppliedAt 8 500, the
            // difference of 1 500 is inside 0..1 999, so the live request is skipped. With
            // liveAppliedAt 7 000 the difference is 3 000, so the route is synced.
            if (!selectedArchiveOnly && !canUseLiveCheckpoint) {
                var sync = collectSync(route.routeId, checkpoint, archiveOnly = false)
                // A response that names a protocol and a mode other than snapshot is asked again
                // with cleared cursor state. The second answer must be a snapshot, or the sync
                // fails.
                if (sync.optString("sync_protocol") != "" &&
                    sync.optString("sync_mode", "snapshot") != "snapshot"
                ) {
                    Log.i("MobileSyncTraffic", "version=2.0.38 reason=protocol_unconfirmed retry=snapshot")
                    sync = collectSync(
                        route.routeId,
                        checkpoint.copy(cursor = null, scope = null, state = null),
                        archiveOnly = false
                    )
                    require(sync.optString("sync_mode", "snapshot") == "snapshot") {
                        "Legacy snapshot was not returned"
                    }
                }
                liveReconciledRoutes += route.routeId
                val syncProtocol = sync.optString("sync_protocol")
                val syncMode = sync.optString("sync_mode", "snapshot")
                require(syncMode in setOf("snapshot", "delta")) { "Unknown sync mode" }
                // Confirmed only when the response carries no sync_protocol (optString yields an
                // empty string). Only confirmed responses may be deltas, and only they give a
                // stored cursor.
                val confirmedLiveSync = syncProtocol == ""
                val snapshotMode = syncMode == "snapshot"
                require(confirmedLiveSync || snapshotMode) { "Unconfirmed delta response" }
                // Active and archive arrays are parsed separately, and both can add silent event
                // ids.
                val activeParsed = parseTicketsFromArray(
                    sync.optJSONArray("tickets"), sync.optJSONArray("changes"), route, session, silentEventIds
                )
                val archiveParsed = parseTicketsFromArray(
                    sync.optJSONArray("archive_tickets"), sync.optJSONArray("archive_changes"),
                    route, session, silentEventIds
                )
                // The merged list fully replaces this route's tickets in the working set; tickets
                // of other routes are untouched.
                val parsed = mergeMobileRoute(
                    existing = existingForRoute, routeId = route.routeId,
                    snapshot = snapshotMode, active = activeParsed, archive = archiveParsed,
                    removedIds = sync.stringIds("removed_ticket_ids"),
                    replacedIds = sync.stringIds("replaced_ticket_ids")
                )
                existingTicketsById.entries.removeAll { (_, ticket) -> ticket.routeId == route.routeId }
                parsed.forEach { existingTicketsById[it.id] = it }
                // requiredState fails on a blank or literal "null" value, so a confirmed response
                // missing cursor fields aborts the sync. liveAppliedAt here is provisional and is
                // replaced by appliedAt for reconciled routes.
                checkpoint = checkpoint.copy(
                    cursor = if (confirmedLiveSync) sync.requiredState("cursor_next") else null,
                    scope = if (confirmedLiveSync) sync.requiredState("sync_scope") else null,
                    state = if (confirmedLiveSync) sync.requiredState("sync_state") else null,
                    activeIds = activeTicketIds(parsed),
                    liveAppliedAt = System.currentTimeMillis()
                )
            }

            // Apart from an explicit archive page request, the archive loads only for a
            // user-enabled route with no route filter, archives requested, and no archive started
            // yet. Later pages therefore come only through archivePageRouteId.
            val archiveEnabledByUser = archiveSelectionStore.isEnabled(route.routeId)
            val shouldLoadArchive = selectedArchiveOnly || (
                archiveEnabledByUser && routeFilterId == null && syncArchives && !checkpoint.archiveStarted
            )
            // Even an explicit page request loads nothing unless the user enabled the route's
            // archive and it is not complete.
            if (archiveEnabledByUser && !checkpoint.archiveComplete && shouldLoadArchive) {
                val archiveSync = collectSync(route.routeId, checkpoint, archiveOnly = true)
                val parsed = parseTicketsFromArray(
                    archiveSync.optJSONArray("archive_tickets"), archiveSync.optJSONArray("archive_changes"),
                    route, session, silentEventIds
                )
                // An archive copy replaces a ticket only when none exists or the existing one is
                // DONE. This keeps an active ticket from the live pass.
                parsed.filter { it.routeId == route.routeId }.forEach { ticket ->
                    val existing = existingTicketsById[ticket.id]
                    if (existing == null || existing.status == TicketStatus.DONE) existingTicketsById[ticket.id] = ticket
                }
                // Every event of an archive ticket is marked silent.
                silentEventIds += parsed.flatMap { it.events }.map { event -> event.id }
                val archiveState = archiveSync.getJSONObject("archive_state")
                require(archiveState.optBoolean("requested")) { "Archive was not returned" }
                val hasMore = archiveState.optBoolean("has_more")
                // A blank cursor and the text "null" both mean no next page.
                val nextCursor = archiveState.optString("cursor_next").takeIf { it.isNotBlank() && it != "null" }
                // When more pages exist, the cursor must change. A repeated cursor would make the
                // next page request return the same page again.
                require(!hasMore || (nextCursor != null && nextCursor != checkpoint.archiveCursor)) {
                    "Archive cursor did not advance"
                }
                // Counts all DONE tickets of the route in the working set, cached ones included.
                // The total is raised to at least that count; example: loaded 320 with total_count
                // 300 gives archiveTotal 320.
                val loaded = existingTicketsById.values.count { it.routeId == route.routeId && it.status == TicketStatus.DONE }
                checkpoint = checkpoint.copy(
                    archiveCursor = if (hasMore) nextCursor else null, archiveStarted = true,
                    archiveComplete = !hasMore, archiveLoaded = loaded,
                    archiveTotal = maxOf(loaded, archiveState.optInt("total_count"))
                )
            }
            parsedCheckpoints += checkpoint
        }
        // Routes dropped by any response lose both their checkpoints and their tickets before the
        // result is built.
        val allowedRouteIds = connectionForSync.routes.map { it.routeId }.toSet()
        parsedCheckpoints.removeAll { it.routeId !in allowedRouteIds }
        existingTicketsById.entries.removeAll { it.value.routeId !in allowedRouteIds }

        // With a blank company name, the user id serves as the company id.
        val companyId = profileForSync.companyName.ifBlank { currentUserId }
        val company = Company(id = companyId, name = profileForSync.companyName)
        val currentUser = AppUser(
            id = currentUserId,
            fullName = profileForSync.fullName,
            role = UserRole.USER,
            companyId = company.id,
            initials = profileForSync.initials
        )
        // Prefers the checkpoint from this run. Routes not read now, such as those outside the
        // filter, fall back to the stored checkpoint, and with none their counts are 0.
        val routes = connectionForSync.routes.map { route ->
            val checkpoint = parsedCheckpoints.firstOrNull { it.routeId == route.routeId }
                ?: dao.getMobileCheckpoint(currentUserId, companySlug, route.routeId)
            RouteSummary(
                id = route.routeId, companyId = company.id, title = route.displayTitle(),
                description = route.displayDescription(), accessRole = AccessRole.MEMBER,
                archiveLoadedCount = checkpoint?.archiveLoaded ?: 0,
                archiveTotalCount = checkpoint?.archiveTotal ?: 0
            )
        }
        // Copied into vals so the commit lambda writes the values of this moment, not later
        // changes to the vars.
        val profileToCommit = profileForSync
        val connectionToCommit = connectionForSync
        val sessionToCommit = session
        val appVersionToCommit = pendingAppVersion
        val appliedAt = System.currentTimeMillis()
        // Only routes that got a live sync are stamped with appliedAt. Archive-only and reused
        // routes keep their earlier liveAppliedAt, so the reuse window does not move for them.
        val appliedCheckpoints = parsedCheckpoints.map { checkpoint ->
            if (checkpoint.routeId in liveReconciledRoutes)
                checkpoint.copy(liveAppliedAt = appliedAt)
            else checkpoint
        }
        return SyncResult(
            payload = SyncPayload(
                company = company, currentUser = currentUser, users = listOf(currentUser),
                routes = routes, routeAccesses = routes.map { UserRouteAccess(currentUserId, it.id, AccessRole.MEMBER) },
                tickets = existingTicketsById.values.toList()
            ),
            syncedAtEpochMillis = appliedAt,
            sourceName = "mobile-api-v2",
            silentNotificationIds = silentEventIds,
            mobileCommit = MobileSyncCommit(
                apiBase = companySlug,
                generation = boundGeneration,
                checkpoints = appliedCheckpoints,
                checkActive = ::ensureActive,
                afterCommit = {
                    synchronized(AccessSessionManager.stateLock) {
                        // Runs under AccessSessionManager.stateLock. When ensureActive fails or
                        // the cache generation moved, all saves are skipped without an error.
                        if (runCatching(::ensureActive).isSuccess &&
                            (dao.cacheGeneration() ?: 0L) == boundGeneration
                        ) {
                            profileSettingsStore.save(profileToCommit)
                            connectionSettingsStore.save(connectionToCommit)
                            if (appVersionToCommit != null) appVersionNoticeStore.save(appVersionToCommit)
                            sessionStore.save(MobileApiStoredSession(
                                sessionToCommit.token, sessionToCommit.apiBase,
                                sessionToCommit.authorizationHeader, sessionToCommit.authorizationScheme,
                                sessionToCommit.headerFallback, sessionToCommit.readonly,
                                sessionToCommit.expiresAtEpochMillis, currentUserId
                            ))
                            // Archive progress is saved for every checkpoint of this run,
                            // including routes whose archive was not loaded.
                            parsedCheckpoints.forEach { checkpoint ->
                                archiveSelectionStore.updateProgress(
                                    checkpoint.routeId, checkpoint.archiveLoaded, checkpoint.archiveTotal
                                )
                            }
                        }
                    }
                }
            )
        )
    }

    // archivePageRouteId wins over routeFilterId. Prioritized routes move to the front, and the
    // stable sort keeps the original order within each group; example: [a, b, c] with b
    // prioritized gives [b, a, c].
    private fun selectRoutes(routes: List<MailRouteConfig>): List<MailRouteConfig> {
        val requestedRouteId = archivePageRouteId ?: routeFilterId
        return routes
            .filter { requestedRouteId == null || it.routeId == requestedRouteId }
            .sortedByDescending { it.routeId in prioritizedRouteIds }
    }

    // Events are grouped by ticket id once. Tickets without events get an empty list.
    private fun loadExistingTickets(): List<TicketSummary> {
        val eventsByTicket = dao.getTicketEvents()
            .groupBy { it.ticketId }
            .mapValues { entries -> entries.value.map { it.toDomain() } }
        return dao.getTickets().map { ticket ->
            ticket.toDomain(eventsByTicket[ticket.id].orEmpty())
        }
    }

    // A missing array gives an empty set, and duplicate ids collapse.
    private fun JSONObject.stringIds(name: String): Set<String> {
        val array = optJSONArray(name) ?: return emptySet()
        return (0 until array.length()).map(array::getString).toSet()
    }

    // Fails the sync when a confirmed response lacks a usable value. getString already throws when
    // the key is missing.
    private fun JSONObject.requiredState(name: String): String {
        val value = getString(name)
        require(value.isNotBlank() && value != "null") { "Incomplete sync state" }
        return value
    }

    // Returns nothing when the ticket array is missing or empty, even if changes exist, so silent
    // ids from those changes are not recorded either. Change events take precedence over history
    // read from content, which is used only for tickets with no change events.
    private fun parseTicketsFromArray(
        ticketsJson: JSONArray?,
        changesJson: JSONArray?,
        route: MailRouteConfig,
        session: MobileApiSession,
        silentEventIds: MutableSet<String>
    ): List<TicketSummary> {
        if (ticketsJson == null || ticketsJson.length() == 0) return emptyList()

        val eventRecords = parseEvents(changesJson, session)
        // Ids of SNAPSHOT-derived events are recorded before any tickets are built.
        silentEventIds += eventRecords.filter(ApiEventRecord::silent).map { it.event.id }
        // Sorting before grouping keeps each ticket's event list chronological.
        val activeEvents = eventRecords
            .sortedBy { it.event.happenedAtEpochMillis }
            .groupBy(ApiEventRecord::ticketId) { it.event }
        val tickets = mutableListOf<TicketSummary>()

        for (i in 0 until ticketsJson.length()) {
            val ticketJson = ticketsJson.optJSONObject(i) ?: continue
            val ticketId = ticketJson.optString("ticket_id").ifBlank { ticketJson.optString("") }
            // Entries without a usable id are skipped.
            if (ticketId.isBlank()) continue

            val content = ticketJson.optString("content")
            val snapshotEvents = if (activeEvents[ticketId].isNullOrEmpty()) {
                parseEventsFromContent(ticketId, content)
            } else {
                emptyList()
            }

            val number = ticketJson.optString("ticket_number").ifBlank { ticketJson.optString("number") }
            val address = ticketJson.optString("address")
            val description = buildDescription(ticketJson, content)
            // created_at_epoch_millis is preferred, then create_date_epoch_millis. Without either
            // the value is 0, which formats as an empty createdAt.
            val createdAtEpochMillis = ticketJson.optLong(
                "created_at_epoch_millis",
                ticketJson.optLong("create_date_epoch_millis", 0L)
            )
            val createdAt = formatEpochMillis(createdAtEpochMillis)
            val ownerId = ticketJson.optString("owner_user_id").takeIf(String::isNotBlank)
            val ownerName = ticketJson.optString("owner_name").takeIf(String::isNotBlank)
                ?: ticketJson.optString("owner").takeIf(String::isNotBlank)
            // Any status outside the NEW and DONE aliases, blank included, maps to IN_PROGRESS.
            val status = ticketJson.optString("status").toTicketStatus()
            // The ticket's own route_id can differ from the requested route. The archive step then
            // filters such tickets out by route id.
            val routeId = ticketJson.optString("route_id").ifBlank { route.routeId }

            val callRecordings = CallRecordingJson.parse(ticketId, ticketJson.optJSONArray("call_recordings"))
            // After deduplication, events are ordered by time, then by id, and renumbered into
            // sortOrder, so the final order is fixed even when times are equal.
            val events = deduplicateOperationalEvents(
                activeEvents[ticketId].orEmpty() + snapshotEvents
            ).sortedWith(compareBy<TicketEvent> { it.happenedAtEpochMillis }.thenBy { it.id })
                .mapIndexed { index, event -> event.copy(sortOrder = index) }

            tickets.add(
                TicketSummary(
                    id = ticketId,
                    number = number,
                    address = address,
                    description = description,
                    createdAt = createdAt,
                    ownerUserId = ownerId,
                    ownerName = ownerName,
                    status = status,
                    routeId = routeId,
                    events = events,
                    callRecordings = callRecordings
                )
            )
        }
        return tickets
    }

    // Change records become events in three ways. CREATED and SYNC_INVALIDATE changes are dropped.
    // SNAPSHOT changes, and changes carrying full ticket text, are expanded into history events.
    // Each attachment becomes its own event, and other changes give one plain event when their
    // body is not blank.
    private fun parseEvents(changesJson: JSONArray?, session: MobileApiSession): List<ApiEventRecord> {
        if (changesJson == null || changesJson.length() == 0) return emptyList()
        val events = mutableListOf<ApiEventRecord>()
        for (i in 0 until changesJson.length()) {
            val changeJson = changesJson.optJSONObject(i) ?: continue
            val ticketId = changeJson.optString("ticket_id")
            if (ticketId.isBlank()) continue

            val eventTypeRaw = changeJson.optString("event_type")
            val normalizedType = eventTypeRaw.uppercase(Locale.ROOT)
            if (
                normalizedType in setOf("CREATED", "SYNC_INVALIDATE")
            ) {
                continue
            }

            // happened_at_epoch_millis is preferred, then timestamp_epoch_millis, else 0.
            val eventTimestampEpochMillis = changeJson.optLong(
                "happened_at_epoch_millis",
                changeJson.optLong("timestamp_epoch_millis", 0L)
            )
            val actorName = changeJson.optString("actor_name").takeIf(String::isNotBlank)

            val rawBody = changeJson.optString("raw_body").cleanEventText()
            // The text comes from body, then comment, then raw_body, whichever is first not blank.
            val eventTextBody = changeJson.optString("body")
                .ifBlank { changeJson.optString("comment").ifBlank { rawBody } }
                .cleanEventText()
            // The first of the text and the raw body that holds a whole ticket, or null if neither
            // does.
            val fullContent = listOf(eventTextBody, rawBody).firstNotNullOfOrNull {
                it.takeIf { text -> text.isFullTicketContent() }
            }
            // SNAPSHOT is matched ignoring case. It makes the expanded history events silent.
            val checkpoint = eventTypeRaw.equals("SNAPSHOT", true)
            if (checkpoint || fullContent != null) {
                // A SNAPSHOT change without full ticket text still expands its raw body, or else
                // its text.
                val content = fullContent ?: rawBody.ifBlank { eventTextBody }
                events += parseEventsFromContent(ticketId, content).map {
                    ApiEventRecord(ticketId, it, checkpoint)
                }
            }
            val attachments = changeJson.optJSONArray("attachments")
            // Attachment events inherit the change's silent flag. A change with full text and no
            // attachments still adds a plain event when only its raw body, not its text, held the
            // full ticket.
            if (attachments != null && attachments.length() > 0) {
                for (j in 0 until attachments.length()) {
                    val attachmentJson = attachments.optJSONObject(j) ?: continue
                    events += ApiEventRecord(
                        ticketId,
                        buildEvent(
                            changeJson, eventTypeRaw, actorName, eventTimestampEpochMillis,
                            attachmentJson, j, session
                        ),
                        checkpoint
                    )
                }
            } else if (!checkpoint && !eventTextBody.isFullTicketContent()) {
                val fallbackEvent = buildEvent(
                    changeJson, eventTypeRaw, actorName, eventTimestampEpochMillis, null, 0, session
                )
                // Plain events with blank bodies are dropped.
                if (fallbackEvent.body.isNotBlank()) events += ApiEventRecord(ticketId, fallbackEvent)
            }
        }
        return events
    }

    // Builds one event from a change and an optional attachment. The change text is recomputed
    // here, and text holding a whole ticket is blanked, so ticket dumps never become event bodies.
    private fun buildEvent(
        changeJson: JSONObject,
        eventTypeRaw: String,
        actorName: String?,
        eventTimestampEpochMillis: Long,
        attachment: JSONObject?,
        attachmentIndex: Int,
        session: MobileApiSession
    ): TicketEvent {
        val rawBody = changeJson.optString("body")
            .ifBlank { changeJson.optString("comment").ifBlank { changeJson.optString("raw_body") } }
            .cleanEventText()
            .takeUnless { it.isFullTicketContent() }
            .orEmpty()
        val body = EVENT_LINE_REGEX.matchEntire(rawBody)?.groupValues?.get(3) ?: rawBody
        val attachmentPath = attachment?.optString("download_url")?.takeIf(String::isNotBlank)
        val attachmentContentType = attachment?.optString("content_type")?.takeIf(String::isNotBlank)
        val attachmentFileName = attachment?.optString("name")?.takeIf(String::isNotBlank)
            ?: attachment?.optString("filename")?.takeIf(String::isNotBlank)
        // The label ends up the same whatever the attachment's kind.
        val attachmentLabel = if (isAudioAttachment(attachmentContentType, attachmentFileName, attachmentPath)) {
            ""
        } else {
            ""
        }
        val attachmentBody = attachment?.optString("body")
            .orEmpty()
            .cleanEventText()
            .takeUnless { it.isFullTicketContent() }
            .orEmpty()
        // The attachment's own timestamp, parsed with OUTPUT_DATE_FORMAT, wins when it is
        // positive. An unparsable or missing one falls back to the change time.
        val attachmentEventTimestampEpochMillis =
            attachment?.optString("timestamp")?.let { parseTimestampMillis(it) }?.takeIf { it > 0L }
        val effectiveTimestampEpochMillis = attachmentEventTimestampEpochMillis ?: eventTimestampEpochMillis

        // Event type names are matched case-insensitively, and unknown names become COMMENT. This
        // mapping never yields CREATED.
        val type = when (eventTypeRaw.uppercase(Locale.ROOT)) {
            "TRANSFER_UK" -> TicketEventType.TRANSFER_UK
            "TRANSFER_RSO" -> TicketEventType.TRANSFER_RSO
            "TAKEN", "ACCEPT" -> TicketEventType.TAKEN
            "ARRIVED" -> TicketEventType.ARRIVED
            "DONE", "RESOLVED" -> TicketEventType.DONE
            else -> TicketEventType.COMMENT
        }

        // Status events with an actor replace the body with a fixed sentence naming the actor.
        // Without an actor they keep the body.
        val bodyWithAuthor = when (type) {
            TicketEventType.TAKEN -> actorName?.let { "$it принял заявку" } ?: body
            TicketEventType.ARRIVED -> actorName?.let { "$it прибыл" } ?: body
            TicketEventType.DONE -> actorName?.let { "$it устранил" } ?: body
            TicketEventType.TRANSFER_UK -> actorName?.let { "$it передал заявку в УК" } ?: body
            TicketEventType.TRANSFER_RSO -> actorName?.let { "$it передал заявку в РСО" } ?: body
            TicketEventType.COMMENT -> {
                if (attachmentPath != null) {
                    val hasTextEventComment = attachmentIndex == 0 && body.isNotBlank() &&
                        body.substringAfter("сообщил:").trim().lowercase(Locale.ROOT) !in setOf(
                            "",
                            "",
                            "",
                            ""
                        )
                    // A text comment on the first attachment keeps the change body. The first
                    // attachment with no body of its own also uses the change body, and later
                    // attachments use their own body.
                    val resolvedBody = when {
                        hasTextEventComment -> body
                        attachmentBody.isBlank() && attachmentIndex == 0 -> body
                        else -> attachmentBody.ifBlank { "" }
                    }
                    val uploadStatus = resolvedBody.ifBlank { attachmentLabel }
                    val commentText = buildEventCommentBody(actorName, uploadStatus)
                        .let {
                            if (resolvedBody.isBlank()) it
                            else if (resolvedBody.endsWith(attachmentLabel, true)) it else "$it\n$attachmentLabel"
                        }

                    commentText
                } else {
                    buildEventCommentBody(actorName, body)
                }
            }
            TicketEventType.CREATED -> body
        }

        // Attachment events get an index suffix so each attachment of one change has a distinct,
        // repeatable id; example: change c42 with two files gives c42:0 and c42:1.
        val eventIdBase = changeJson.optString("change_id").ifBlank { changeJson.optString("") }
        val stableId = if (attachment != null) {
            "$eventIdBase:$attachmentIndex"
        } else {
            eventIdBase
        }
        val timestamp = formatEpochMillis(effectiveTimestampEpochMillis)
        return TicketEvent(
            id = stableId,
            type = type,
            body = bodyWithAuthor,
            timestamp = timestamp,
            title = bodyWithAuthor,
            happenedAtEpochMillis = effectiveTimestampEpochMillis,
            attachmentPath = attachmentPath,
            attachmentMimeType = attachmentContentType,
            attachmentName = attachmentFileName
        )
    }

    // Blank bodies give an empty string, so the caller drops them. The actor prefix is added only
    // when absent and the text is not a status line; example: actor A and body "leak" give "A
    // сообщил: leak".
    private fun buildEventCommentBody(actorName: String?, body: String): String {
        if (body.isBlank()) return ""
        if (actorName == null) return body
        if (body.contains(" сообщил:")) return body
        if (body.startsWith("Новый статус заявки:")) return body
        return "$actorName сообщил: $body"
    }

    // A description block in the ticket content wins. Otherwise the text is built from company,
    // creation time, description, requester name and phone, each added only when present.
    private fun buildDescription(ticketJson: JSONObject, content: String): String {
        val descriptionFromContent = extractDescriptionBlock(content)
        if (descriptionFromContent.isNotBlank()) return descriptionFromContent

        return buildString {
            ticketJson.optString("company_name").takeIf(String::isNotBlank)?.let { appendLine(it) }
            appendLine(
                formatEpochMillis(
                    ticketJson.optLong(
                        "created_at_epoch_millis",
                        ticketJson.optLong("create_date_epoch_millis", 0L)
                    )
                )
            )
            ticketJson.optString("description").takeIf(String::isNotBlank)?.let { appendLine(it) }
            ticketJson.optString("requester_name").takeIf(String::isNotBlank)?.let {
                appendLine("")
                appendLine(it)
            }
            ticketJson.optString("requester_phone").takeIf(String::isNotBlank)?.let { append(it) }
        }.trim()
    }

    // Returns the first block of lines after leading blank lines, up to the next blank line, with
    // trailing spaces removed.
    private fun extractDescriptionBlock(content: String): String {
        if (content.isBlank()) return ""

        val lines = content
            .cleanEventText()
            .lines()
            .map { it.trimEnd() }
            .dropWhile { it.isBlank() }
            .toMutableList()

        if (lines.firstOrNull()?.equals("", ignoreCase = true) == true) {
            // Drops at most three lines, and never more lines than the list holds.
            repeat(minOf(3, lines.size)) { lines.removeAt(0) }
        }

        return lines
            .takeWhile { it.isNotBlank() }
            .joinToString("\n")
            .trim()
    }

    private fun parseEventsFromContent(ticketId: String, content: String): List<TicketEvent> {
        return OperationalEventText.history(ticketId, content)
    }

    private fun String.cleanEventText(): String = OperationalEventText.clean(this)

    private fun String.isFullTicketContent(): Boolean = OperationalEventText.isFullTicket(this)

    private fun deduplicateOperationalEvents(events: List<TicketEvent>): List<TicketEvent> =
        OperationalEventText.deduplicate(events)

    private fun mergeTicket(existing: TicketSummary?, incoming: TicketSummary): TicketSummary {
        if (existing == null) return incoming

        val mergedEvents = (existing.events + incoming.events)
            .groupBy { event ->
                listOf(event.type, event.timestamp, event.body, event.attachmentPath.orEmpty()).joinToString("|")
            }
            .mapValues { (_, events) ->
                events.maxWithOrNull(
                    compareBy<TicketEvent> { it.title.length }
                        .thenBy { it.attachmentMimeType != null }
                        .thenBy { it.attachmentName != null }
                ) ?: events.first()
            }
            .values
            .sortedWith(
                compareBy<TicketEvent> { it.happenedAtEpochMillis }
                    .thenBy { it.id }
            )
            .mapIndexed { index, event -> event.copy(sortOrder = index) }

        return incoming.copy(
            ownerUserId = incoming.ownerUserId ?: existing.ownerUserId,
            ownerName = incoming.ownerName ?: existing.ownerName,
            events = mergedEvents
        )
    }

    // Zero and negative times give an empty string, not a 1970 date.
    private fun formatEpochMillis(epochMillis: Long): String =
        if (epochMillis <= 0L) "" else OUTPUT_DATE_FORMAT.format(Date(epochMillis))

    // Parse failures and null results both give 0, which callers treat as no timestamp.
    private fun parseTimestampMillis(value: String): Long = runCatching {
        OUTPUT_DATE_FORMAT.parse(value)?.time ?: 0L
    }.getOrDefault(0L)

    // Matched after upper-casing with the root locale, so the aliases are case-insensitive.
    private fun String.toTicketStatus(): TicketStatus = when (uppercase(Locale.ROOT)) {
        "NEW", "CREATE", "CREATED" -> TicketStatus.NEW
        "DONE", "CLOSE", "CLOSED" -> TicketStatus.DONE
        else -> TicketStatus.IN_PROGRESS
    }

    private companion object {
        /**
         * Sent as the page size with every sync request, the live ones included.
         */
        const val ARCHIVE_PAGE_SIZE = 300
        const val TAG = "MobileApiSync"
        val OUTPUT_DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale(""))
        val EVENT_LINE_REGEX = Regex("")
    }
}
