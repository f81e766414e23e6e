package ru.garvatix.app.ui

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.AccessSessionManager
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.DutySettingsStore
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.MobileApiCursorStore
import ru.garvatix.app.data.local.PendingActionStore
import ru.garvatix.app.data.local.PhotoBatchStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.RouteOrderStore
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.data.local.ShiftHandoffStore
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.data.sync.AccessRevokedException
import ru.garvatix.app.data.sync.TicketActionSender
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.model.TicketListMode
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.network.NetworkAvailability
import ru.garvatix.app.notifications.NotificationFeedStore
import ru.garvatix.app.notifications.NotificationTarget
import ru.garvatix.app.notifications.NotificationTargetStore
import ru.garvatix.app.push.FirebasePushManager
import ru.garvatix.app.sync.ForegroundSyncController
import ru.garvatix.app.sync.SyncWorkScheduler
import ru.garvatix.app.ui.screens.GroupTicketsScreen
import ru.garvatix.app.ui.screens.GroupsScreen
import ru.garvatix.app.ui.screens.NotificationsScreen
import ru.garvatix.app.ui.screens.SetupScreen
import ru.garvatix.app.ui.screens.TicketDetailsScreen

/**
 * Root content: chooses between the setup, loading and main screens and runs the
 * background loading, network and auto-refresh loops.
 */
@Composable
private fun EadsAppContent() {
    val context = LocalContext.current
    val connectionSettingsStore = remember(context) { ConnectionSettingsStore(context) }
    val archiveSelectionStore = remember(context) { ArchiveSelectionStore(context) }
    val folderSyncCursorStore = remember(context) { FolderSyncCursorStore(context) }
    val mobileApiCursorStore = remember(context) { MobileApiCursorStore(context) }
    val profileSettingsStore = remember(context) { ProfileSettingsStore(context) }
    val dutySettingsStore = remember(context) { DutySettingsStore(context) }
    val shiftHandoffStore = remember(context) { ShiftHandoffStore(context) }
    val pendingActionStore = remember(context) { PendingActionStore(context) }
    val photoBatchStore = remember(context) { PhotoBatchStore(context) }
    val notificationFeedStore = remember(context) { NotificationFeedStore(context) }
    val notificationTargetStore = remember(context) { NotificationTargetStore(context) }
    val notificationItems by notificationFeedStore.items.collectAsState()
    val pendingNotificationTarget by notificationTargetStore.pending.collectAsState()
    val routeOrderStore = remember(context) { RouteOrderStore(context) }
    val appVersionNoticeStore = remember(context) { AppVersionNoticeStore(context) }
    val transportModeStore = remember(context) { TransportModeStore(context) }
    val repository = remember(context) { LocalAppRepository.create(context) }
    // Each state is kept both as a holder and as a delegated var, because the holders are handed
    // to performRefresh and handleRevokedAccess, which write them from outside this function.
    val snapshotState = remember { mutableStateOf<AppSnapshot?>(null) }
    var snapshot by snapshotState
    val loadingErrorState = remember { mutableStateOf<String?>(null) }
    var loadingError by loadingErrorState
    val loadAttemptState = remember { mutableStateOf(0) }
    var loadAttempt by loadAttemptState
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    val isQuietRefreshingState = remember { mutableStateOf(false) }
    val isQuietRefreshing by isQuietRefreshingState
    val refreshStartedAtState = remember { mutableStateOf<Long?>(null) }
    var refreshStartedAtEpochMillis by refreshStartedAtState
    val networkAvailabilityState = remember { mutableStateOf(NetworkAvailability.CHECKING) }
    var networkAvailability by networkAvailabilityState
    var isDutyChanging by remember { mutableStateOf(false) }
    var isReindexing by remember { mutableStateOf(false) }
    var pendingActionNonce by remember { mutableStateOf(0) }
    val setupCompletedNonceState = remember { mutableStateOf(0) }
    var setupCompletedNonce by setupCompletedNonceState
    val showSetupScreenState = remember { mutableStateOf(false) }
    var showSetupScreen by showSetupScreenState
    // The profile is read on every recomposition, so a saved change shows on the next pass.
    val profileSettings = profileSettingsStore.load()
    // Duty and last handoff are re-read from their stores whenever setup completes or access is
    // reset.
    val isOnDutyState = remember(setupCompletedNonce) { mutableStateOf(dutySettingsStore.load()) }
    var isOnDuty by isOnDutyState
    val lastShiftHandoffState = remember(setupCompletedNonce) {
        mutableStateOf<ShiftHandoff?>(shiftHandoffStore.load())
    }
    var lastShiftHandoff by lastShiftHandoffState
    val coroutineScope = rememberCoroutineScope()

    if (profileSettings == null || showSetupScreen) {
        BackHandler(enabled = profileSettings != null) { showSetupScreen = false }
        val config = connectionSettingsStore.load()
        SetupScreen(
            profileSettings,
            config,
            if (profileSettings != null) {
                { showSetupScreen = false }
            } else null,
            { decoded, isSharedDevice ->
                val previousConnection = connectionSettingsStore.load()
                val nextProfile = decoded.profile.copy(isSharedDevice = isSharedDevice)
                // Cursors and archive choices only stay valid while the mailbox routes are unchanged.
                val shouldResetSyncState =
                    previousConnection.routes.map { Triple(it.routeId, it.username, it.folder) }.toSet() !=
                        decoded.connection.routes.map { Triple(it.routeId, it.username, it.folder) }.toSet()
                profileSettingsStore.save(decoded.profile.copy(isSharedDevice = isSharedDevice))
                connectionSettingsStore.save(decoded.connection)
                // The routes are compared as sets of (routeId, username, folder), so reordering or
                // duplicating routes does not trigger a reset.
                if (shouldResetSyncState) {
                    folderSyncCursorStore.clearAll()
                    archiveSelectionStore.clear()
                }
                FirebasePushManager.bootstrap(context)
                // The foreground sync follows the stored duty flag, not the in-memory one.
                if (dutySettingsStore.load()) {
                    ForegroundSyncController.start(context)
                } else {
                    ForegroundSyncController.stop(context)
                }
                SyncWorkScheduler.enqueueImmediate(context)
                showSetupScreen = false
                // An existing snapshot is only patched with the new profile and connection. A
                // bootstrap snapshot is built only when none is shown.
                snapshot = snapshot?.let { applyConnectionCode(it, nextProfile, decoded.connection) }
                    ?: bootstrapSnapshot(nextProfile, decoded.connection)
                loadingError = null
                // Bumping setupCompletedNonce re-reads duty and the last handoff from their stores
                // and restarts every effect keyed on it. Bumping loadAttempt restarts the initial
                // load.
                setupCompletedNonce++
                loadAttempt++
            },
            if (profileSettings != null) {
                {
                    // A null snapshot with isReindexing set keeps the loading screen up until the
                    // rebuild ends.
                    showSetupScreen = false
                    snapshot = null
                    loadingError = null
                    isReindexing = true
                    coroutineScope.launch {
                        try {
                            val rebuilt = withContext(Dispatchers.IO) {
                                folderSyncCursorStore.clearAll()
                                archiveSelectionStore.clear()
                                repository.reindex()
                            }
                            snapshot = rebuilt
                            loadingError = null
                        } catch (cancelled: CancellationException) {
                            // Cancellation must be rethrown. Otherwise the generic Exception
                            // branch would show it as a load error.
                            throw cancelled
                        } catch (error: AccessRevokedException) {
                            handleRevokedAccess(
                                context, lastShiftHandoffState, snapshotState, loadingErrorState, isRefreshingState,
                                refreshStartedAtState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                                loadAttemptState,
                            )
                        } catch (error: Exception) {
                            loadingError = error.message
                        } finally {
                            // The loading screen is always released, even after revoked access or
                            // cancellation.
                            isReindexing = false
                        }
                    }
                }
            } else null,
            if (profileSettings != null) {
                {
                    // This resets the same state as revoked access, then reopens setup.
                    AccessSessionManager.clear(context)
                    snapshot = null
                    loadingError = null
                    lastShiftHandoff = null
                    isRefreshing = false
                    refreshStartedAtEpochMillis = null
                    isOnDuty = false
                    showSetupScreen = true
                    setupCompletedNonce++
                    loadAttempt++
                }
            } else null,
        )
        // Nothing below is composed while setup is shown, so the loading, polling and refresh
        // effects are cancelled until it closes.
        return
    }

    LaunchedEffect(repository, setupCompletedNonce, loadAttempt) {
        val cached = withContext(Dispatchers.IO) { repository.loadCachedSnapshot() }
        if (cached != null) {
            snapshot = cached
            loadingError = null
        } else if (snapshot == null && profileSettings != null) {
            snapshot = bootstrapSnapshot(profileSettings, connectionSettingsStore.load())
        }
        // With a cached snapshot on screen, the load gets 8 s and a 2.5 s delay. Without one, it
        // gets 20 s and no delay.
        val timeoutMillis = if (cached != null) 8_000L else 20_000L
        val freshSnapshotDelayMillis = if (cached != null) 2_500L else 0L
        runCatching {
            withContext(Dispatchers.IO) {
                repository.initialLoad(freshSnapshotDelayMillis, timeoutMillis)
            }
        }.onSuccess {
            // The stable snapshot wins when present. Otherwise the initialLoad result is shown.
            snapshot = withContext(Dispatchers.IO) { repository.stableSnapshot() } ?: it
            loadingError = null
        }.onFailure {
            if (it is AccessRevokedException) {
                handleRevokedAccess(
                    context, lastShiftHandoffState, snapshotState, loadingErrorState, isRefreshingState,
                    refreshStartedAtState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                    loadAttemptState,
                )
                return@onFailure
            }
            // With a cached snapshot shown, failures are not surfaced and the cached data stays.
            if (cached == null) {
                loadingError =
                    if (it is TimeoutCancellationException) "Превышено время ожидания канала заявок"
                    else it.message ?: "Не удалось загрузить заявки"
            }
        }
    }
    // Restarting on a duty change applies the new interval at once: 15 s on duty, 30 s off.
    LaunchedEffect(setupCompletedNonce, isOnDuty) {
        while (true) {
            networkAvailability = withContext(Dispatchers.IO) {
                NetworkAvailability.detect(context)
            }
            delay(if (isOnDuty) 15_000L else 30_000L)
        }
    }
    LaunchedEffect(repository, setupCompletedNonce) {
        while (true) {
            val cached = withContext(Dispatchers.IO) { repository.loadCachedSnapshot() }
            // Assigning only on a difference avoids recomposing every 5 s with the same data.
            if (cached != null && cached != snapshot) {
                snapshot = cached
                if (loadingError != null) loadingError = null
            }
            delay(5_000L)
        }
    }

    if (snapshot == null || isReindexing) {
        LoadingScreen(
            loadingError,
            if (isReindexing) "Переиндексация заявок..." else "Загрузка заявок...",
            {
                // Retry clears everything and bumps loadAttempt, which restarts the load effect.
                snapshot = null
                loadingError = null
                isReindexing = false
                loadAttempt++
            },
            { showSetupScreen = true },
        )
        return
    }
    // Delegated vars cannot be smart-cast, hence the local copy.
    val snapshotValue = snapshot ?: return

    LaunchedEffect(snapshotValue, setupCompletedNonce) {
        // Pending actions of another actor name are dropped first, so after a shift handoff the
        // old name's entries are not overlaid.
        pendingActionStore.clearForOtherActor(snapshotValue.currentUser.fullName)
        val actorName = snapshotValue.currentUser.fullName
        // Every ticket is checked, so the map is not short-circuited.
        val prunedAny = snapshotValue.tickets
            .map { ticket -> pendingActionStore.pruneMatched(ticket, actorName) }
            .any { it }
        if (prunedAny) {
            pendingActionNonce++
        }
    }
    // The shown snapshot overlays pending actions and is rebuilt when the snapshot or the nonce
    // changes.
    val displaySnapshot = remember(snapshotValue, pendingActionNonce) {
        withPendingActions(snapshotValue, pendingActionStore)
    }
    val currentUser = displaySnapshot.currentUser
    // Route order is stored per user id and reloaded when the user changes.
    var routeOrder by remember(currentUser.id) { mutableStateOf(routeOrderStore.load(currentUser.id)) }
    val orderedRoutes = remember(displaySnapshot.routes, routeOrder) {
        applyRouteOrder(displaySnapshot.routes, routeOrder)
    }
    LaunchedEffect(currentUser.id, displaySnapshot.routes, routeOrder) {
        val normalizedOrder = normalizeRouteOrder(routeOrder, displaySnapshot.routes)
        // Saving only a changed order keeps this effect from re-triggering itself through
        // routeOrder.
        if (normalizedOrder != routeOrder) {
            routeOrder = normalizedOrder
            routeOrderStore.save(currentUser.id, normalizedOrder)
        }
    }
    var currentMode by remember { mutableStateOf(TicketListMode.ALL) }
    val screenStateHolder = remember { mutableStateOf<ScreenState>(ScreenState.Groups) }
    var screenState by screenStateHolder
    val detailReturnState = remember { mutableStateOf<ScreenState>(ScreenState.Groups) }
    var detailReturn by detailReturnState
    var notificationError by remember { mutableStateOf<String?>(null) }

    // On the groups screen, back is left to the system.
    BackHandler(enabled = screenState != ScreenState.Groups) {
        navigateBack(screenStateHolder, detailReturnState)
    }
    LaunchedEffect(currentUser.id, setupCompletedNonce) {
        notificationFeedStore.refresh()
        notificationTargetStore.refresh()
    }
    // The effect is keyed on the target id so each target is handled once. It is consumed on
    // success and on failure so it is not replayed.
    LaunchedEffect(pendingNotificationTarget?.id, currentUser.id) {
        val target = pendingNotificationTarget ?: return@LaunchedEffect

        // A blank target routeId matches any route. A ticket matches by exact id, by id without
        // the "mail-" prefix (ticket "mail-42" matches target "42"), or by number when the target
        // has one.
        fun findTicket(target: NotificationTarget, data: AppSnapshot) = data.tickets.firstOrNull {
            (target.routeId.isBlank() || it.routeId == target.routeId) &&
                (it.id == target.ticketId ||
                    it.id.removePrefix("mail-") == target.ticketId ||
                    (target.ticketNumber.isNotBlank() && it.number == target.ticketNumber))
        }

        try {
            var ticket = findTicket(target, displaySnapshot)
            if (ticket == null) {
                // The ticket may not be loaded yet: sync the matching routes one by one.
                val routes = displaySnapshot.routes.filter { target.routeId.isBlank() || it.id == target.routeId }
                // Routes are synced one at a time and the loop stops at the first route whose
                // fresh snapshot contains the ticket.
                for (route in routes) {
                    val updated = withContext(Dispatchers.IO) { repository.syncRoute(route, false) }
                    snapshot = updated
                    ticket = findTicket(target, updated)
                    if (ticket != null) break
                }
            }
            if (ticket != null) {
                // Back from the details then returns to notifications.
                detailReturn = ScreenState.Notifications
                screenState = ScreenState.TicketDetails(ticket)
            } else {
                screenState = ScreenState.Notifications
                notificationError =
                    "Заявка не найдена среди загруженных. Если она закрыта, загрузите архив её папки."
            }
            notificationTargetStore.consume(target)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (error is AccessRevokedException) {
                handleRevokedAccess(
                    context, lastShiftHandoffState, snapshotState, loadingErrorState, isRefreshingState,
                    refreshStartedAtState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                    loadAttemptState,
                )
            } else {
                notificationError =
                    "Не удалось открыть заявку. Проверьте связь и повторите переход из уведомления."
            }
            // The target is consumed here too, including after revoked access.
            notificationTargetStore.consume(target)
        }
    }
    notificationError?.let { message ->
        AlertDialog(
            onDismissRequest = { notificationError = null },
            confirmButton = {
                TextButton(onClick = { notificationError = null }) { Text("OK") }
            },
            title = { Text("Уведомление") },
            text = { Text(message) },
        )
    }

    // Only one refresh runs at a time. User refreshes pass true here, and the polling loops pass
    // false.
    val refreshSnapshot: () -> Unit = {
        if (!isRefreshing && !isQuietRefreshing) {
            coroutineScope.launch {
                performRefresh(
                    isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                    refreshStartedAtState, repository, snapshotState, loadingErrorState, lastShiftHandoffState,
                    isOnDutyState, showSetupScreenState, setupCompletedNonceState, loadAttemptState,
                    { repository.syncNow() }, true,
                )
            }
        }
    }
    LaunchedEffect(setupCompletedNonce, screenState, showSetupScreen) {
        if (showSetupScreen) return@LaunchedEffect
        // The loop runs only while the groups screen is shown. Every condition is checked again
        // after the wait, since it may have changed meanwhile.
        while (screenState == ScreenState.Groups) {
            delay(30_000L)
            if (screenState == ScreenState.Groups && !isRefreshing && !isQuietRefreshing && !showSetupScreen) {
                runCatching {
                    performRefresh(
                        isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                        refreshStartedAtState, repository, snapshotState, loadingErrorState, lastShiftHandoffState,
                        isOnDutyState, showSetupScreenState, setupCompletedNonceState, loadAttemptState,
                        { repository.syncNow() }, false,
                    )
                }.onFailure {
                    // Auto-refresh failures are only logged and the loop keeps going.
                    Log.w("EadsApp", "Тихий автообновление главного экрана завершилось ошибкой", it)
                }
            }
        }
    }

    when (val state = screenState) {
        ScreenState.Notifications -> {
            NotificationsScreen(
                notificationItems,
                { navigateBack(screenStateHolder, detailReturnState) },
                { notificationFeedStore.markAllRead() },
                { notificationTargetStore.open(it) },
            )
        }
        ScreenState.Groups -> {
            GroupsScreen(
                displaySnapshot.company,
                currentUser,
                orderedRoutes,
                displaySnapshot.routeCounters,
                displaySnapshot.syncStatus,
                networkAvailability,
                isRefreshing,
                refreshStartedAtEpochMillis,
                profileSettings.isSharedDevice,
                isOnDuty,
                isDutyChanging,
                lastShiftHandoff,
                { showSetupScreen = true },
                notificationItems.count { it.readAtEpochMillis == 0L },
                { screenState = ScreenState.Notifications },
                refreshSnapshot,
                { enabled ->
                    if (!isDutyChanging) {
                        // Going off duty runs in the composition scope, so the callback returns at
                        // once. Going on duty completes before push is bootstrapped.
                        // isDutyChanging blocks re-entry in both cases.
                        if (!enabled) {
                            coroutineScope.launch {
                                isDutyChanging = true
                                try {
                                    applyDutyState(dutySettingsStore, context, isOnDutyState, false)
                                } finally {
                                    isDutyChanging = false
                                }
                            }
                        } else {
                            try {
                                isDutyChanging = true
                                applyDutyState(dutySettingsStore, context, isOnDutyState, enabled)
                                FirebasePushManager.bootstrap(context)
                            } finally {
                                isDutyChanging = false
                            }
                        }
                    }
                },
                { nextName ->
                    val currentProfile = profileSettingsStore.load()
                    if (currentProfile == null) {
                        Result.failure(IllegalStateException("Не найден рабочий профиль"))
                    } else {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                TicketActionSender(
                                    connectionSettingsStore.load(), currentProfile, transportModeStore.load(),
                                    appVersionNoticeStore,
                                ).sendShiftHandoff(currentProfile.fullName, nextName)
                            }
                            // The handoff is recorded and the profile renamed only after
                            // sendShiftHandoff succeeds.
                            val handoff = ShiftHandoff(currentProfile.fullName, nextName, System.currentTimeMillis())
                            val updatedProfile = currentProfile.copy(fullName = nextName)
                            profileSettingsStore.save(updatedProfile)
                            shiftHandoffStore.save(handoff)
                            lastShiftHandoff = handoff
                            // The renamed profile is re-applied to the shown snapshot, together
                            // with the stored connection.
                            snapshot = snapshot?.let {
                                applyConnectionCode(it, updatedProfile, connectionSettingsStore.load())
                            }
                            handoff
                        }.onFailure {
                            Log.e("EadsApp", "Ошибка пересменки", it)
                        }
                    }
                },
                { route ->
                    currentMode = TicketListMode.ALL
                    screenState = ScreenState.GroupTickets(route)
                },
                { route, mode ->
                    currentMode = mode
                    screenState = ScreenState.GroupTickets(route)
                },
                { routeId, direction ->
                    val currentOrderedRoutes = applyRouteOrder(displaySnapshot.routes, routeOrder)
                    val fromIndex = currentOrderedRoutes.indexOfFirst { it.id == routeId }
                    if (fromIndex >= 0) {
                        val toIndex = fromIndex + direction
                        // Routes move only within their own company block.
                        if (toIndex in currentOrderedRoutes.indices &&
                            currentOrderedRoutes[fromIndex].companyId == currentOrderedRoutes[toIndex].companyId
                        ) {
                            val nextOrder = currentOrderedRoutes.map { it.id }.toMutableList()
                            val movedId = nextOrder.removeAt(fromIndex)
                            nextOrder.add(toIndex, movedId)
                            routeOrder = nextOrder
                            routeOrderStore.save(currentUser.id, nextOrder)
                        }
                    }
                },
            )
        }
        is ScreenState.GroupTickets -> {
            // The archive flag is read per route on every composition of this screen.
            val archiveEnabled = archiveSelectionStore.load(state.route.id).enabled
            val refreshCurrentRoute: (Boolean) -> Unit = { includeArchives ->
                if (!isRefreshing && !isQuietRefreshing) {
                    coroutineScope.launch {
                        performRefresh(
                            isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                            refreshStartedAtState, repository, snapshotState, loadingErrorState, lastShiftHandoffState,
                            isOnDutyState, showSetupScreenState, setupCompletedNonceState, loadAttemptState,
                            { repository.syncRoute(state.route, includeArchives) }, true,
                        )
                    }
                }
            }
            val tickets = filterByMode(
                displaySnapshot.tickets.filter { it.routeId == state.route.id },
                currentMode,
                currentUser,
            )
            GroupTicketsScreen(
                state.route,
                currentUser,
                tickets,
                currentMode,
                displaySnapshot.routeCounters[state.route.id]?.doneCount ?: 0,
                repository.archiveState(state.route.id),
                isRefreshing || isQuietRefreshing,
                refreshStartedAtEpochMillis,
                { screenState = ScreenState.Groups },
                { refreshCurrentRoute(archiveEnabled) },
                {
                    // The archive flag is set even when a refresh is already running. Only the
                    // sync itself is skipped then.
                    archiveSelectionStore.setEnabled(true)
                    if (!isRefreshing && !isQuietRefreshing) {
                        coroutineScope.launch {
                            performRefresh(
                                isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                                refreshStartedAtState, repository, snapshotState, loadingErrorState,
                                lastShiftHandoffState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                                loadAttemptState, { repository.syncRoute(state.route, true) }, true,
                            )
                        }
                    }
                },
                { enabled ->
                    if (enabled) {
                        archiveSelectionStore.setEnabled(true)
                        refreshSnapshot()
                    } else {
                        // Turning archives off clears the selection and, for every route, the
                        // archive cursor, the regular cursor and the mobile API cursor. Archive
                        // data is dropped before the refresh.
                        archiveSelectionStore.clear()
                        displaySnapshot.routes.forEach { route ->
                            folderSyncCursorStore.clear("${route.id}::archive")
                            folderSyncCursorStore.clear(route.id)
                            mobileApiCursorStore.clear(route.id)
                        }
                        coroutineScope.launch {
                            withContext(Dispatchers.IO) { repository.dropArchives(displaySnapshot.routes) }
                            refreshSnapshot()
                        }
                    }
                },
                { mode -> currentMode = mode },
                { ticket ->
                    detailReturn = ScreenState.GroupTickets(state.route)
                    screenState = ScreenState.TicketDetails(ticket)
                },
            )
        }
        is ScreenState.TicketDetails -> {
            val snapshotTicket = displaySnapshot.tickets.firstOrNull { it.id == state.ticket.id }
            var cachedTicket by remember(state.ticket.id) { mutableStateOf(state.ticket) }
            // This fallback is used when the ticket is missing from the snapshot. It overlays this
            // user's pending actions on the ticket the screen was opened with.
            val fallbackTicket = remember(state.ticket, pendingActionNonce) {
                withPendingActions(
                    state.ticket,
                    pendingActionStore.load(state.ticket.id, currentUser.fullName),
                    currentUser.id,
                    currentUser.fullName,
                )
            }
            LaunchedEffect(snapshotTicket, fallbackTicket) {
                // Merging with the previous ticket through pickStableDetailTicket keeps the
                // details from jumping between snapshot and cached versions.
                cachedTicket = if (snapshotTicket != null) {
                    pickStableDetailTicket(cachedTicket, snapshotTicket)
                } else {
                    pickStableDetailTicket(cachedTicket, fallbackTicket)
                }
            }
            val currentTicket = snapshotTicket?.let { pickStableDetailTicket(cachedTicket, it) } ?: cachedTicket
            // The route is looked up by the current ticket first and then by the opened ticket.
            // Without either, the screen goes back to groups and this pass stops composing.
            val route = displaySnapshot.routes.firstOrNull { it.id == currentTicket.routeId }
                ?: displaySnapshot.routes.firstOrNull { it.id == state.ticket.routeId }
                ?: run {
                    screenState = ScreenState.Groups
                    return
                }
            val canSendUk = profileSettingsStore.load()?.canSendUk ?: false
            // The count is recomputed when the nonce changes, so it follows each photo upload
            // attempt.
            val pendingPhotoCount = remember(currentTicket.id, currentUser.fullName, pendingActionNonce) {
                photoBatchStore.pending(
                    currentTicket.id,
                    "https://service.example|" + currentUser.id + "|" + currentUser.fullName,
                )?.files?.size ?: 0
            }
            TicketDetailsScreen(
                currentTicket,
                route,
                currentUser,
                canSendUk,
                { navigateBack(screenStateHolder, detailReturnState) },
                { action, text, attachment ->
                    runCatching {
                        // The ownership check runs before anything is stored or sent.
                        val reason = currentTicket.ownershipBlockedReason(action, currentUser)
                        if (reason != null) {
                            throw IllegalStateException(reason)
                        }
                        val profile = profileSettingsStore.load() ?: error("Не найден рабочий профиль")
                        // A blank text with a photo becomes the photo label. With no text, the two
                        // transfer actions get fixed bodies and other actions get null.
                        val pendingBody = text?.trim()?.ifBlank { if (attachment != null) "Фото" else null }
                            ?: when (action) {
                                TicketActionType.COMMENT -> if (attachment != null) "Фото" else null
                                TicketActionType.TRANSFER_UK -> "Не возможно устранить. Передать заявку в УК"
                                TicketActionType.TRANSFER_RSO -> "Не возможно устранить. Передать заявку в РСО"
                                else -> null
                            }
                        // The id is resolved before sending and then passed to both send and mark,
                        // so the sent message and its pending record share one client id.
                        val clientMessageId = pendingActionStore.resolveOrCreateClientMessageId(
                            currentTicket.id,
                            action,
                            pendingBody,
                            attachment?.bytes?.let { sha1(it) },
                            currentUser.id,
                            currentUser.fullName,
                        )
                        TicketActionSender(
                            connectionSettingsStore.load(), profile, transportModeStore.load(), appVersionNoticeStore,
                        ).send(currentTicket, route, action, clientMessageId, text, attachment)
                        // The pending record is written only after send returns. If send throws,
                        // runCatching yields the failure and nothing is marked.
                        pendingActionStore.mark(
                            currentTicket.id,
                            action,
                            pendingBody,
                            attachment != null,
                            attachment?.previewPath,
                            currentUser.id,
                            currentUser.fullName,
                            clientMessageId,
                        )
                        // The submission reservation is cleared last, after the pending record
                        // exists, and the nonce bump then re-reads pending state for display.
                        pendingActionStore.clearSubmissionReservation(currentTicket.id, clientMessageId)
                        pendingActionNonce++
                    }
                },
                pendingPhotoCount,
                { attachments, comment, progress ->
                    val result = runCatching {
                        // This scope must be built exactly as in pendingPhotoCount above, or the
                        // pending batch is not found and the count stays at zero.
                        val scope = "https://service.example|" + currentUser.id + "|" + currentUser.fullName
                        // An unfinished batch for this ticket and scope is resumed as is. The
                        // ownership check runs only before reserving a new batch.
                        val batch = photoBatchStore.pending(currentTicket.id, scope) ?: run {
                            currentTicket.ownershipBlockedReason(TicketActionType.COMMENT, currentUser)
                                ?.let { error(it) }
                            photoBatchStore.reserve(currentTicket.id, route.id, scope, comment, attachments)
                        }
                        val profile = profileSettingsStore.load() ?: error("Не найден рабочий профиль")
                        val accepted = TicketActionSender(
                            connectionSettingsStore.load(), profile, transportModeStore.load(), appVersionNoticeStore,
                        ).sendPhotos(currentTicket, route, batch, photoBatchStore, progress)
                        pendingActionStore.markPhotoBatch(accepted, currentUser.id, currentUser.fullName)
                        photoBatchStore.acknowledge(accepted.id)
                    }
                    // The nonce is bumped after both success and failure so the pending photo
                    // count and overlays are re-read. The write is done on Main.
                    withContext(Dispatchers.Main) { pendingActionNonce++ }
                    result
                },
            )
        }
        else -> {}
    }

    // Details polling runs every 15 s while a ticket is open. It reads the latest snapshot rather
    // than the captured displaySnapshot.
    LaunchedEffect(setupCompletedNonce, screenState, showSetupScreen) {
        if (showSetupScreen) return@LaunchedEffect
        val detailState = screenState as? ScreenState.TicketDetails ?: return@LaunchedEffect
        while (screenState is ScreenState.TicketDetails) {
            val pendingForTicket = pendingActionStore.load(detailState.ticket.id, currentUser.fullName)
            val latestTicket = snapshot?.tickets?.firstOrNull { it.id == detailState.ticket.id }
                ?.let { withPendingActions(it, pendingForTicket, currentUser.id, currentUser.fullName) }
                ?: withPendingActions(detailState.ticket, pendingForTicket, currentUser.id, currentUser.fullName)
            // Archives are included when the ticket is done or when a pending photo or DONE action
            // may need to be matched.
            val shouldSyncArchives = latestTicket.status == TicketStatus.DONE ||
                pendingForTicket.any { it.hasAttachment || it.action == TicketActionType.DONE }
            // A closed ticket with nothing pending needs no more polling.
            if (latestTicket.status == TicketStatus.DONE && pendingForTicket.isEmpty()) return@LaunchedEffect
            if (!isRefreshing && !isQuietRefreshing) {
                runCatching {
                    performRefresh(
                        isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                        refreshStartedAtState, repository, snapshotState, loadingErrorState, lastShiftHandoffState,
                        isOnDutyState, showSetupScreenState, setupCompletedNonceState, loadAttemptState,
                        { repository.syncTicket(latestTicket, shouldSyncArchives) }, false,
                    )
                }.onFailure {
                    Log.w("EadsApp", "Тихий route-scoped refresh карточки завершился ошибкой", it)
                }
            }
            delay(15_000L)
        }
    }
}
