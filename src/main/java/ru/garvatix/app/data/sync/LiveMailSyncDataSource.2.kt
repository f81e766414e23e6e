/*
 * Reads a mail store into app state: the newest access and profile update candidates come from the
 * last 25 messages of two fixed folders, and per-route ticket maps come from route folders.
 * syncRouteFolder opens a folder read-only and asks readMessages for a plan (messages to read,
 * whether to fully resync, cursor to persist). It then parses those messages into events,
 * optionally merges archive snapshot events, and rebuilds or merges tickets into the caller's
 * shared ticketsByRoute map. Archive passes also report progress through archiveSelectionStore and
 * add their event ids to silentNotificationIds. Every opened folder is closed in a finally block.
 */
package ru.garvatix.app.data.sync

import android.util.Log
import javax.mail.Folder
import javax.mail.Store
import javax.mail.UIDFolder
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.FolderSyncCursor
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

/**
 * syncArchives gates the lookup of archive snapshots for closed tickets. When currentProfile is
 * null, profile sync yields nothing.
 */
class LiveMailSyncDataSource(
    private val currentProfile: ProfileSettings?,
    private val syncArchives: Boolean,
    private val cursorStore: FolderSyncCursorStore,
    private val archiveSelectionStore: ArchiveSelectionStore,
) : MailSyncDataSource {

    /**
     * Returns the candidate with the largest happenedAtEpochMillis. Returns null when the folder
     * is absent, empty, or no message yields a candidate. A message that throws is logged and
     * skipped rather than failing the whole pass.
     */
    private fun syncAccessFolder(
        store: Store,
        currentUserId: String,
    ): AccessCandidate? {
        val folder = store.getFolder("EADS_ACCESS")
        if (!folder.exists()) {
            return null
        }
        folder.open(Folder.READ_ONLY)
        return try {
            val messageCount = folder.messageCount
            if (messageCount <= 0) {
                return null
            }
            // Takes at most 25 newest messages (indices are 1-based and inclusive). For example,
            // messageCount 100 gives 76..100, and messageCount 10 gives 1..10.
            val startIndex = maxOf(1, messageCount - 24)
            val messages = folder.getMessages(startIndex, messageCount).toList()
            // Prefetches metadata for the whole batch before the per-message extraction.
            prefetchMessageMetadata(folder, messages)
            messages
                .mapNotNull { message ->
                    runCatching {
                        extractAccessUpdateCandidate(message, currentUserId)
                    }.onFailure { error ->
                        Log.w("LiveMailSync", "Пропущено access письмо ${message.messageNumber}: ${error.message}")
                    }.getOrNull()
                }
                .maxByOrNull(AccessCandidate::happenedAtEpochMillis)
        } finally {
            // Runs on the early return for an empty folder too. Passing false closes without
            // expunging.
            folder.close(false)
        }
    }

    private fun syncProfileFolder(
        store: Store,
        effectiveConnection: MailConnectionConfig,
    ): ProfileNameCandidate? {
        // A null or blank user id ends profile sync before any folder is touched.
        val userId = currentProfile?.userId?.trim().orEmpty()
        if (userId.isBlank()) {
            return null
        }
        // The scope id is derived from the untrimmed profile user id plus the shared-device flag,
        // while extraction compares against the trimmed one.
        val currentScopeId = effectiveConnection.profileScopeId(
            userId = currentProfile?.userId,
            isSharedDevice = currentProfile?.isSharedDevice == true,
        )
        val folder = store.getFolder("EADS_PROFILE")
        if (!folder.exists()) {
            return null
        }
        folder.open(Folder.READ_ONLY)
        return try {
            val messageCount = folder.messageCount
            if (messageCount <= 0) {
                return null
            }
            val startIndex = maxOf(1, messageCount - 24)
            val messages = folder.getMessages(startIndex, messageCount).toList()
            prefetchMessageMetadata(folder, messages)
            messages
                .mapNotNull { message ->
                    runCatching {
                        extractProfileUpdateCandidate(
                            message = message,
                            currentUserId = userId,
                            currentScopeId = currentScopeId,
                        )
                    }.onFailure { error ->
                        Log.w("LiveMailSync", "Пропущено profile письмо ${message.messageNumber}: ${error.message}")
                    }.getOrNull()
                }
                .maxByOrNull(ProfileNameCandidate::happenedAtEpochMillis)
        } finally {
            folder.close(false)
        }
    }

    /**
     * Mutates ticketsByRoute for route.routeId and may add ids to silentNotificationIds; both
     * collections belong to the caller. isArchive selects archive behaviour for DONE tickets,
     * progress and notification silencing.
     */
    private fun syncRouteFolder(
        store: Store,
        route: MailRouteConfig,
        folderName: String,
        cursorKey: String,
        ticketsByRoute: MutableMap<String, MutableMap<String, TicketSummary>>,
        silentNotificationIds: MutableSet<String>,
        isArchive: Boolean,
        allowIncremental: Boolean,
    ) {
        val folder = store.getFolder(folderName)
        if (!folder.exists()) {
            // A missing archive folder resets the route's archive progress to 0 of 0.
            Log.d("LiveMailSync", "Папка отсутствует, пропускаем: $folderName")
            if (isArchive) {
                archiveSelectionStore.updateProgress(route.routeId, 0, 0)
            }
            return
        }
        folder.open(Folder.READ_ONLY)
        Log.d("LiveMailSync", "Папка открыта: $folderName, всего писем: ${folder.messageCount}")
        try {
            val archiveEnabledForRoute = archiveSelectionStore.isEnabled(route.routeId)
            val cachedTickets = ticketsByRoute[route.routeId].orEmpty()
            // Live passes on routes without archive enabled drop DONE tickets from the base set.
            // Because the result is written back at the end, closed tickets leave the cache there.
            val existingRouteTickets = if (isArchive || archiveEnabledForRoute) {
                cachedTickets
            } else {
                cachedTickets.filterValues { ticket -> ticket.status != TicketStatus.DONE }
            }
            val existingTicketCount = existingRouteTickets.size
            // For archive passes, only DONE tickets count as already loaded.
            val existingArchiveTicketCount = if (isArchive) {
                existingRouteTickets.values.count { ticket -> ticket.status == TicketStatus.DONE }
            } else {
                0
            }
            val archiveState = if (isArchive) {
                archiveSelectionStore.load(route.routeId)
            } else {
                null
            }
            // Progress says archive messages were loaded, but the cache holds no DONE tickets. For
            // example, loadedCount 40 with zero cached DONE tickets gives true, so the pass is
            // flagged as hydrating.
            val isArchiveRehydrate = isArchive &&
                (archiveState?.loadedCount ?: 0) > 0 &&
                existingArchiveTicketCount == 0
            // An empty live folder clears the route and stores a cursor at uidNext minus one. For
            // example, uidNext 51 gives lastUid 50. A folder without UID support gets uidValidity
            // 0 and lastUid 0.
            if (!isArchive && folder.messageCount <= 0) {
                ticketsByRoute[route.routeId] = mutableMapOf()
                val uidFolder = folder as? UIDFolder
                val emptyCursor = FolderSyncCursor(
                    uidValidity = uidFolder?.uidValidity ?: 0L,
                    lastUid = maxOf(0L, (uidFolder?.uidNext ?: 1L) - 1L),
                    messageCount = 0,
                )
                cursorStore.save(cursorKey, emptyCursor)
                return
            }
            // Malformed-cache detection applies only to live passes.
            val hasMalformedRouteCache = !isArchive && hasMalformedCachedTicketData(existingRouteTickets)
            if (isArchive) {
                // Set before reading and cleared by the final updateProgress call with hydrating =
                // false.
                archiveSelectionStore.setHydrating(route.routeId, isArchiveRehydrate)
            }
            val readPlan = readMessages(
                folder = folder,
                route = route,
                cursorKey = cursorKey,
                hasExistingTickets = if (isArchive) {
                    existingArchiveTicketCount > 0
                } else {
                    existingTicketCount > 0
                },
                existingTicketCount = if (isArchive) {
                    existingArchiveTicketCount
                } else {
                    existingTicketCount
                },
                // При повреждённом кэше маршрута заново перечитываем уже обработанные UID.
                forceReplayProcessedUids = hasMalformedRouteCache,
                isArchive = isArchive,
                allowIncremental = allowIncremental,
            )
            prefetchMessageMetadata(folder, readPlan.messages)
            // Messages that fail to parse are logged and left out, so one bad message does not
            // abort the folder.
            val parsedEvents = readPlan.messages.mapNotNull { message ->
                runCatching {
                    parseMessage(message, route)
                }.onFailure { error ->
                    Log.w("LiveMailSync", "Пропущено письмо ${message.messageNumber} в $folderName: ${error.message}")
                }.getOrNull()?.let { event ->
                    if (
                        isArchive &&
                        event.statusOverride == null &&
                        event.eventType == TicketEventType.CREATED
                    ) {
                        // Creation events read from an archive folder without an explicit status
                        // are treated as closed.
                        event.copy(statusOverride = TicketStatus.DONE)
                    } else {
                        event
                    }
                }
            }
            val parsedEventsWithArchiveSnapshots = run {
                // Snapshots are fetched only on live passes when archive sync is on and enabled
                // for this route, and only for tickets the parsed events show as closed.
                val shouldLoadArchiveSnapshots =
                    !isArchive &&
                        syncArchives &&
                        archiveSelectionStore.isEnabled(route.routeId)
                if (!shouldLoadArchiveSnapshots) {
                    parsedEvents
                } else {
                    val closedTicketNumbers = resolveClosedTicketNumbers(parsedEvents)
                    if (closedTicketNumbers.isEmpty()) {
                        parsedEvents
                    } else {
                        // In the later distinctBy, parsed events come first, so they win over a
                        // snapshot event with the same messageId. The union is then re-sorted by
                        // instant.
                        val archiveSnapshotEvents = fetchArchiveSnapshotsForTickets(
                            store = store,
                            route = route,
                            closedTicketNumbers = closedTicketNumbers,
                        )
                        if (archiveSnapshotEvents.isNotEmpty()) {
                            // Snapshot events are recorded as silent so they do not raise
                            // notifications.
                            silentNotificationIds += collectNotificationEventIds(archiveSnapshotEvents)
                        }
                        (parsedEvents + archiveSnapshotEvents)
                            .distinctBy(ParsedMailEvent::messageId)
                            .sortedBy { it.instant }
                    }
                }
            }
            if (parsedEventsWithArchiveSnapshots.isNotEmpty()) {
                Log.d(
                    "LiveMailSync",
                    "Распознаны письма $folderName: ${parsedEventsWithArchiveSnapshots.joinToString { "${it.ticketNumber}/${it.eventType}/${it.assignedTo ?: "-"}" }}",
                )
                if (isArchive) {
                    // Every event found in an archive folder is silenced, not only snapshots.
                    silentNotificationIds += collectNotificationEventIds(parsedEventsWithArchiveSnapshots)
                }
            }
            if (isArchive) {
                Log.d(
                    "LiveMailSync",
                    "Архивный sync $folderName: messages=${readPlan.messages.size}, parsed=${parsedEventsWithArchiveSnapshots.size}, fullResync=${readPlan.fullResync}, existingArchiveTickets=$existingArchiveTicketCount, loaded=${archiveState?.loadedCount ?: 0}",
                )
            }
            // Branch order matters. A full resync keyed as archive merges into existing tickets
            // instead of replacing them. Any other full resync rebuilds the route purely from
            // events. Incremental reads with events merge. No events keeps the (possibly
            // DONE-filtered) existing set.
            val reconciledRouteTickets = when {
                readPlan.fullResync && cursorKey.endsWith("::archive") -> {
                    mergeIncrementalTickets(
                        existingTickets = existingRouteTickets,
                        parsedEvents = parsedEventsWithArchiveSnapshots,
                    )
                }
                readPlan.fullResync -> {
                    buildTickets(parsedEventsWithArchiveSnapshots)
                        .associateBy(TicketSummary::id)
                        .toMutableMap()
                }
                parsedEventsWithArchiveSnapshots.isNotEmpty() -> {
                    mergeIncrementalTickets(
                        existingTickets = existingRouteTickets,
                        parsedEvents = parsedEventsWithArchiveSnapshots,
                    )
                }
                else -> {
                    existingRouteTickets.toMutableMap()
                }
            }
            // Replaces the cached map for the route wholesale.
            ticketsByRoute[route.routeId] = reconciledRouteTickets

            // The cursor is saved only when the plan supplies one, and only after tickets are
            // reconciled.
            readPlan.cursorToPersist?.let { cursor ->
                cursorStore.save(cursorKey, cursor)
            }
            if (isArchive) {
                // Records the plan's loaded and total archive counts and ends hydration.
                archiveSelectionStore.updateProgress(
                    routeId = route.routeId,
                    loadedCount = readPlan.archiveLoadedCount,
                    totalCount = readPlan.archiveTotalCount,
                    hydrating = false,
                )
            }
        } finally {
            folder.close(false)
        }
    }

    private companion object
}
