/*
 * Runs the Compose root of the ticket app. It first gates everything behind a required-update
 * notice, then chooses between the setup form, a loading screen and the main screens (route
 * groups, route tickets, ticket details, notifications). All UI state lives in MutableState
 * holders created in EadsAppContent, and those same holders are passed to top-level suspend
 * helpers such as performRefresh and handleRevokedAccess so coroutines can write them directly.
 * The counters setupCompletedNonce and loadAttempt re-key the remembered values and effects, so
 * bumping them forces a reload after setup, reset or revoked access. Before display, each snapshot
 * has locally queued actions merged into its tickets and counters, and several polling loops keep
 * the network state, cache and open screens fresh.
 */
package ru.garvatix.app.ui

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.AccessSessionManager
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.DutySettingsStore
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.MobileApiCursorStore
import ru.garvatix.app.data.local.PendingAction
import ru.garvatix.app.data.local.PendingActionStore
import ru.garvatix.app.data.local.PhotoBatchStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.RouteOrderStore
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.data.local.ShiftHandoffStore
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.data.sync.AccessRevokedException
import ru.garvatix.app.data.sync.MailConnectionConfig
import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.data.sync.TicketActionSender
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.displayDescription
import ru.garvatix.app.data.sync.displayTitle
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteCounters
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketListMode
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.network.NetworkAvailability
import ru.garvatix.app.network.NetworkAvailabilityProbe
import ru.garvatix.app.notifications.NotificationFeedItem
import ru.garvatix.app.notifications.NotificationFeedStore
import ru.garvatix.app.notifications.NotificationTarget
import ru.garvatix.app.notifications.NotificationTargetStore
import ru.garvatix.app.push.FirebasePushManager
import ru.garvatix.app.sync.ForegroundSyncController
import ru.garvatix.app.sync.SyncWorkScheduler
import ru.garvatix.app.ui.screens.GroupTicketsScreen
import ru.garvatix.app.ui.screens.GroupsScreen
import ru.garvatix.app.ui.screens.NotificationsScreen
import ru.garvatix.app.ui.screens.RequiredUpdateScreen
import ru.garvatix.app.ui.screens.SetupScreen
import ru.garvatix.app.ui.screens.TicketDetailsScreen

// The top-level app composable: checks the app version notice and shows either
// the required-update screen or the main content.
@Composable
fun EadsApp() {
    val context = LocalContext.current
    val versionNoticeStore = remember(context) { AppVersionNoticeStore(context) }
    // The flow is remembered so that collectAsState keeps one subscription across recompositions
    // instead of resubscribing each frame.
    val policyFlow = remember(versionNoticeStore) { versionNoticeStore.observe() }
    // Seeding with load() makes the first frame reflect the stored notice before the flow emits.
    val notice by policyFlow.collectAsState(initial = versionNoticeStore.load())
    // The notice value only decides whether to ask the store; the version shown comes from
    // requiredVersion(), not from the notice object itself.
    val requiredVersion = notice?.let { versionNoticeStore.requiredVersion() }

    if (requiredVersion != null) {
        // Swallow back presses while an update is required.
        BackHandler {}
        // Keyed on the version, so clear runs once per distinct required version rather than on
        // every recomposition; it uses a fresh NotificationTargetStore because this composable
        // holds none.
        LaunchedEffect(requiredVersion) {
            NotificationTargetStore(context).clear()
        }
        RequiredUpdateScreen(
            requiredVersion = requiredVersion
        )
    } else {
        EadsAppContent()
    }
}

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
    // Called without an initial value, so these sources are state flows whose current value drives
    // the first frame; a change in their value recomposes this function.
    val notificationItems by notificationFeedStore.items.collectAsState()
    val pendingNotificationTarget by notificationTargetStore.pending.collectAsState()
    val routeOrderStore = remember(context) { RouteOrderStore(context) }
    val appVersionNoticeStore = remember(context) { AppVersionNoticeStore(context) }
    val transportModeStore = remember(context) { TransportModeStore(context) }
    val repository = remember(context) { LocalAppRepository.create(context) }
    // Each flag is built as a MutableState holder and then delegated with by, so the composable
    // reads it as a plain var while the holder itself can be handed to performRefresh and
    // handleRevokedAccess to write from a coroutine.
    val snapshotState = remember { mutableStateOf<AppSnapshot?>(null) }
    var snapshot by snapshotState
    val loadingErrorState = remember { mutableStateOf<String?>(null) }
    var loadingError by loadingErrorState
    val loadAttemptState = remember { mutableStateOf(0) }
    var loadAttempt by loadAttemptState
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    val isQuietRefreshingState = remember { mutableStateOf(false) }
    // Declared val because only performRefresh writes it, through the holder.
    val isQuietRefreshing by isQuietRefreshingState
    val refreshStartedAtState = remember { mutableStateOf<Long?>(null) }
    var refreshStartedAtEpochMillis by refreshStartedAtState
    val networkAvailabilityState = remember { mutableStateOf(NetworkAvailability.CHECKING) }
    var networkAvailability by networkAvailabilityState
    var isDutyChanging by remember { mutableStateOf(false) }
    var isReindexing by remember { mutableStateOf(false) }
    // Bumped after any local change to queued actions or photo batches; it is a key for
    // displaySnapshot, fallbackTicket and pendingPhotoCount, which would otherwise keep stale
    // pending data.
    var pendingActionNonce by remember { mutableStateOf(0) }
    val setupCompletedNonceState = remember { mutableStateOf(0) }
    var setupCompletedNonce by setupCompletedNonceState
    val showSetupScreenState = remember { mutableStateOf(false) }
    var showSetupScreen by showSetupScreenState
    // Not remembered: the profile is reread from the store on every recomposition, so a save
    // followed by any state change shows the new profile.
    val profileSettings = profileSettingsStore.load()
    // Reloaded from the store whenever setupCompletedNonce changes, so finishing setup or a reset
    // picks up the persisted duty flag.
    val isOnDutyState = remember(setupCompletedNonce) { mutableStateOf(dutySettingsStore.load()) }
    var isOnDuty by isOnDutyState
    // Same re-keying as the duty flag: the last handoff is reread after each setup or reset.
    val lastShiftHandoffState = remember(setupCompletedNonce) {
        mutableStateOf<ShiftHandoff?>(shiftHandoffStore.load())
    }
    var lastShiftHandoff by lastShiftHandoffState
    val coroutineScope = rememberCoroutineScope()

    // A missing profile forces the setup form; showSetupScreen reopens it on demand for an already
    // configured device.
    if (profileSettings == null || showSetupScreen) {
        // Back closes the form only when there is a profile to fall back to; on first setup back
        // is left to the system.
        BackHandler(enabled = profileSettings != null) { showSetupScreen = false }
        val config = connectionSettingsStore.load()
        // The closing callback, the reindex callback and the reset callback are passed as null on
        // first setup, so those actions exist only once a profile is stored.
        SetupScreen(
            profileSettings,
            config,
            if (profileSettings != null) {
                { showSetupScreen = false }
            } else null,
            { decoded, isSharedDevice ->
                val previousConnection = connectionSettingsStore.load()
                // The shared-device flag comes from the form, not from the decoded code, so it
                // overrides whatever the code carried.
                val nextProfile = decoded.profile.copy(isSharedDevice = isSharedDevice)
                // Cursors and archive choices only stay valid while the mailbox routes are unchanged.
                val shouldResetSyncState =
                    previousConnection.routes.map { Triple(it.routeId, it.username, it.folder) }.toSet() !=
                        decoded.connection.routes.map { Triple(it.routeId, it.username, it.folder) }.toSet()
                profileSettingsStore.save(decoded.profile.copy(isSharedDevice = isSharedDevice))
                connectionSettingsStore.save(decoded.connection)
                if (shouldResetSyncState) {
                    folderSyncCursorStore.clearAll()
                    archiveSelectionStore.clear()
                }
                // After saving, push registration and background sync are restarted; foreground
                // sync follows the stored duty flag, not the in-memory one.
                FirebasePushManager.bootstrap(context)
                if (dutySettingsStore.load()) {
                    ForegroundSyncController.start(context)
                } else {
                    ForegroundSyncController.stop(context)
                }
                SyncWorkScheduler.enqueueImmediate(context)
                showSetupScreen = false
                // An existing snapshot is patched in place to keep its tickets; without one a
                // bootstrap snapshot with empty tickets lets the main screen show immediately
                // instead of the loading screen.
                snapshot = snapshot?.let { it.applyConnectionCode(nextProfile, decoded.connection) }
                    ?: bootstrapSnapshot(nextProfile, decoded.connection)
                loadingError = null
                // Bumping both counters re-runs the initial load effect and rereads duty and
                // handoff state for the new profile.
                setupCompletedNonce++
                loadAttempt++
            },
            if (profileSettings != null) {
                {
                    // Clearing the snapshot and setting isReindexing hides the main screens behind
                    // the loading screen with the reindex text until the rebuild finishes.
                    showSetupScreen = false
                    snapshot = null
                    loadingError = null
                    isReindexing = true
                    coroutineScope.launch {
                        try {
                            // Cursors and archive choices are cleared on the IO dispatcher right
                            // before reindex, so the rebuilt snapshot starts sync from scratch.
                            val rebuilt = withContext(Dispatchers.IO) {
                                folderSyncCursorStore.clearAll()
                                archiveSelectionStore.clear()
                                repository.reindex()
                            }
                            snapshot = rebuilt
                            loadingError = null
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (error: AccessRevokedException) {
                            handleRevokedAccess(
                                context, lastShiftHandoffState, snapshotState, loadingErrorState, isRefreshingState,
                                refreshStartedAtState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                                loadAttemptState,
                            )
                        } catch (error: Exception) {
                            // The message appears on the loading screen with the retry and
                            // settings buttons.
                            loadingError = error.message
                        } finally {
                            // Runs on every outcome, so the loading screen never stays stuck on
                            // the reindex text.
                            isReindexing = false
                        }
                    }
                }
            } else null,
            if (profileSettings != null) {
                {
                    // Resets to a clean setup form: the access session is cleared and every
                    // session-bound state is dropped, like handleRevokedAccess but done
                    // synchronously and with the form kept open.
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
        // Returning here means no effect below is in the composition while setup is shown, so the
        // polling loops are cancelled and restart when the main screens return.
        return
    }

    // Keyed on loadAttempt so the retry button and every setup or reset re-run the whole initial
    // load.
    LaunchedEffect(repository, setupCompletedNonce, loadAttempt) {
        // Cached data is shown first so the user sees tickets while the network load runs.
        val cached = withContext(Dispatchers.IO) { repository.loadCachedSnapshot() }
        if (cached != null) {
            snapshot = cached
            loadingError = null
        } else if (snapshot == null && profileSettings != null) {
            snapshot = bootstrapSnapshot(profileSettings, connectionSettingsStore.load())
        }
        // A warm start passes (2_500, 8_000) to initialLoad and a cold start passes (0, 20_000),
        // giving an empty device longer to fetch its first data.
        val timeoutMillis = if (cached != null) 8_000L else 20_000L
        val freshSnapshotDelayMillis = if (cached != null) 2_500L else 0L
        runCatching {
            withContext(Dispatchers.IO) {
                repository.initialLoad(freshSnapshotDelayMillis, timeoutMillis)
            }
        }.onSuccess {
            // A stable snapshot from the repository is preferred over the value initialLoad
            // returned.
            snapshot = withContext(Dispatchers.IO) { repository.stableSnapshot() } ?: it
            loadingError = null
        }.onFailure {
            if (it is AccessRevokedException) {
                handleRevokedAccess(
                    context, lastShiftHandoffState, snapshotState, loadingErrorState, isRefreshingState,
                    refreshStartedAtState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                    loadAttemptState,
                )
                // Returns from the failure handler only; the reset is already done and no error
                // text is set.
                return@onFailure
            }
            // With a cached snapshot on screen a failed load is silent; the error only replaces
            // the loading text when there was nothing to show.
            if (cached == null) {
                loadingError =
                    if (it is TimeoutCancellationException) "Превышено время ожидания канала заявок"
                    else it.message ?: "Не удалось загрузить заявки"
            }
        }
    }
    // Re-keyed on duty, so toggling duty restarts the loop at once with the new interval: every 15
    // s on duty, every 30 s off duty.
    LaunchedEffect(setupCompletedNonce, isOnDuty) {
        while (true) {
            networkAvailability = withContext(Dispatchers.IO) {
                NetworkAvailabilityProbe.detect(context)
            }
            delay(if (isOnDuty) 15_000L else 30_000L)
        }
    }
    // Every 5 s the cache is reread so snapshots written by background sync reach the screen; the
    // inequality check avoids writing state when nothing changed.
    LaunchedEffect(repository, setupCompletedNonce) {
        while (true) {
            val cached = withContext(Dispatchers.IO) { repository.loadCachedSnapshot() }
            if (cached != null && cached != snapshot) {
                snapshot = cached
                // The error is cleared only when set, which avoids a needless state write each
                // tick.
                if (loadingError != null) loadingError = null
            }
            delay(5_000L)
        }
    }

    // The loading screen covers both a missing snapshot and a running reindex.
    if (snapshot == null || isReindexing) {
        LoadingScreen(
            loadingError,
            if (isReindexing) "Переиндексация заявок..." else "Загрузка заявок...",
            {
                // Retry drops the snapshot and bumps loadAttempt, which restarts the initial load
                // effect.
                snapshot = null
                loadingError = null
                isReindexing = false
                loadAttempt++
            },
            { showSetupScreen = true },
        )
        return
    }
    // The delegated snapshot cannot be smart-cast, so a local non-null copy is used below; the
    // elvis return is there for the compiler after the check above.
    val snapshotValue = snapshot ?: return

    // Runs for each new snapshot: queued actions by another actor are dropped first, then those
    // the server already reflects are pruned.
    LaunchedEffect(snapshotValue, setupCompletedNonce) {
        pendingActionStore.clearForOtherActor(snapshotValue.currentUser.fullName)
        val actorName = snapshotValue.currentUser.fullName
        // Every ticket is checked, so the map is not short-circuited.
        val prunedAny = snapshotValue.tickets
            .map { ticket -> pendingActionStore.pruneMatched(ticket, actorName) }
            .any { it }
        if (prunedAny) {
            // Bumping the nonce recomputes displaySnapshot without the pruned actions.
            pendingActionNonce++
        }
    }
    // The displayed snapshot is the raw one with queued actions folded in, recomputed when either
    // the snapshot or the nonce changes.
    val displaySnapshot = remember(snapshotValue, pendingActionNonce) {
        snapshotValue.withPendingActions(pendingActionStore)
    }
    val currentUser = displaySnapshot.currentUser
    // The saved route order is per user; a new user id reloads it from the store.
    var routeOrder by remember(currentUser.id) { mutableStateOf(routeOrderStore.load(currentUser.id)) }
    val orderedRoutes = remember(displaySnapshot.routes, routeOrder) {
        applyRouteOrder(displaySnapshot.routes, routeOrder)
    }
    // When routes appear or vanish the saved order is normalized and persisted, so stale ids do
    // not accumulate in the store.
    LaunchedEffect(currentUser.id, displaySnapshot.routes, routeOrder) {
        val normalizedOrder = normalizeRouteOrder(routeOrder, displaySnapshot.routes)
        if (normalizedOrder != routeOrder) {
            routeOrder = normalizedOrder
            routeOrderStore.save(currentUser.id, normalizedOrder)
        }
    }
    // Remembered without a key, so the chosen filter outlives navigation until one of the route
    // callbacks sets it.
    var currentMode by remember { mutableStateOf(TicketListMode.ALL) }
    val screenStateHolder = remember { mutableStateOf<ScreenState>(ScreenState.Groups) }
    var screenState by screenStateHolder
    // Records where ticket details were opened from, so back can return to the route list or the
    // notification list.
    val detailReturnState = remember { mutableStateOf<ScreenState>(ScreenState.Groups) }
    var detailReturn by detailReturnState
    var notificationError by remember { mutableStateOf<String?>(null) }

    BackHandler(enabled = screenState != ScreenState.Groups) {
        navigateBack(screenStateHolder, detailReturnState)
    }
    // Feed and target are refreshed for each user and each completed setup.
    LaunchedEffect(currentUser.id, setupCompletedNonce) {
        notificationFeedStore.refresh()
        notificationTargetStore.refresh()
    }
    // Runs whenever a new notification target appears, including one set by tapping an item in the
    // notification list.
    LaunchedEffect(pendingNotificationTarget?.id, currentUser.id) {
        val target = pendingNotificationTarget ?: return@LaunchedEffect

        // A target with a blank route matches any route; within the route a ticket matches by id,
        // by id without the "mail-" prefix, or by number when the target has one, so target id
        // "42" finds ticket "mail-42".
        fun findTicket(target: NotificationTarget, data: AppSnapshot) = data.tickets.firstOrNull {
            (target.routeId.isBlank() || it.routeId == target.routeId) &&
                (it.id == target.ticketId ||
                    it.id.removePrefix("mail-") == target.ticketId ||
                    (target.ticketNumber.isNotBlank() && it.number == target.ticketNumber))
        }

        try {
            var ticket = findTicket(target, displaySnapshot)
            // Routes are synced one at a time and the loop stops at the first hit, so a found
            // ticket costs at most as many syncs as its position among matching routes.
            if (ticket == null) {
                // The ticket may not be loaded yet: sync the matching routes one by one.
                val routes = displaySnapshot.routes.filter { target.routeId.isBlank() || it.id == target.routeId }
                for (route in routes) {
                    val updated = withContext(Dispatchers.IO) { repository.syncRoute(route, false) }
                    // Each synced snapshot replaces the current one even when the ticket is not
                    // found, so the sync work is not lost.
                    snapshot = updated
                    ticket = findTicket(target, updated)
                    if (ticket != null) break
                }
            }
            if (ticket != null) {
                // Back from these details returns to the notification list rather than the groups.
                detailReturn = ScreenState.Notifications
                screenState = ScreenState.TicketDetails(ticket)
            } else {
                screenState = ScreenState.Notifications
                notificationError =
                    "Заявка не найдена среди загруженных. Если она закрыта, загрузите архив её папки."
            }
            // Consuming the target keeps the effect from opening it again; a cancelled run skips
            // this and leaves the target pending for the next run.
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
            // The target is consumed after a failure too, so a broken target is not retried in a
            // loop.
            notificationTargetStore.consume(target)
        }
    }
    // Errors from opening a notification are shown as a dismissible dialog over whatever screen is
    // active.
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

    // Skipped while any refresh runs, so taps during a refresh do not start overlapping syncs;
    // this path shows the progress banner.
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
    // Keyed on screenState, so leaving Groups cancels the loop and returning restarts it with a
    // fresh 30 s wait.
    LaunchedEffect(setupCompletedNonce, screenState, showSetupScreen) {
        if (showSetupScreen) return@LaunchedEffect
        while (screenState == ScreenState.Groups) {
            delay(30_000L)
            // The conditions are checked again after the delay because the user may have
            // navigated, opened setup or started a refresh meanwhile.
            if (screenState == ScreenState.Groups && !isRefreshing && !isQuietRefreshing && !showSetupScreen) {
                runCatching {
                    // Quiet mode: no banner, only isQuietRefreshing is set.
                    performRefresh(
                        isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                        refreshStartedAtState, repository, snapshotState, loadingErrorState, lastShiftHandoffState,
                        isOnDutyState, showSetupScreenState, setupCompletedNonceState, loadAttemptState,
                        { repository.syncNow() }, false,
                    )
                }.onFailure {
                    Log.w("EadsApp", "Тихий автообновление главного экрана завершилось ошибкой", it)
                }
            }
        }
    }

    when (val state = screenState) {
        ScreenState.Notifications -> {
            // Opening an item hands it to notificationTargetStore, whose pending value then
            // triggers the target effect above.
            NotificationsScreen(
                notificationItems,
                { navigateBack(screenStateHolder, detailReturnState) },
                { notificationFeedStore.markAllRead() },
                { notificationTargetStore.open(it) },
            )
        }
        ScreenState.Groups -> {
            // Unread means readAtEpochMillis is zero.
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
                        // Turning duty off runs in a coroutine with isDutyChanging set for its
                        // whole duration; turning it on runs in the callback itself and also
                        // bootstraps push.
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
                            // The handoff is sent first; the profile name, handoff record and
                            // snapshot user change only after the send succeeds, so a failed send
                            // leaves local state untouched.
                            withContext(Dispatchers.IO) {
                                TicketActionSender(
                                    connectionSettingsStore.load(), currentProfile, transportModeStore.load(),
                                    appVersionNoticeStore,
                                ).sendShiftHandoff(currentProfile.fullName, nextName)
                            }
                            val handoff = ShiftHandoff(currentProfile.fullName, nextName, System.currentTimeMillis())
                            val updatedProfile = currentProfile.copy(fullName = nextName)
                            profileSettingsStore.save(updatedProfile)
                            shiftHandoffStore.save(handoff)
                            lastShiftHandoff = handoff
                            // Only an existing snapshot is patched; the connection is reread so
                            // routes keep their configured titles.
                            snapshot = snapshot?.let {
                                it.applyConnectionCode(updatedProfile, connectionSettingsStore.load())
                            }
                            // The handoff becomes the success value of the returned Result;
                            // failures are logged and returned as failures.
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
                { routeId, targetIndex ->
                    val currentOrderedRoutes = applyRouteOrder(displaySnapshot.routes, routeOrder)
                    val fromIndex = currentOrderedRoutes.indexOfFirst { it.id == routeId }
                    // An unknown route id or a target outside the list does nothing.
                    if (fromIndex >= 0) {
                        val toIndex = targetIndex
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
            // Read on each recomposition, so the flag reflects the latest archive selection for
            // this route.
            val archiveEnabled = archiveSelectionStore.load(state.route.id).enabled
            // Route-scoped refresh with the progress banner; the flag decides whether archives are
            // synced too.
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
            // Tickets come from the displayed snapshot, so queued local actions already affect
            // which mode filter they fall into.
            val tickets = displaySnapshot.tickets.filter { it.routeId == state.route.id }.filterByMode(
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
                    // Loading more archive enables archives and runs ArchivePageLoader as the
                    // refresh block of a banner refresh.
                    archiveSelectionStore.setEnabled(true)
                    if (!isRefreshing && !isQuietRefreshing) {
                        coroutineScope.launch {
                            performRefresh(
                                isRefreshingState, isQuietRefreshingState, networkAvailabilityState, context,
                                refreshStartedAtState, repository, snapshotState, loadingErrorState,
                                lastShiftHandoffState, isOnDutyState, showSetupScreenState, setupCompletedNonceState,
                                loadAttemptState, ArchivePageLoader(repository, state), true,
                            )
                        }
                    }
                },
                { enabled ->
                    if (enabled) {
                        archiveSelectionStore.setEnabled(true)
                        refreshSnapshot()
                    } else {
                        archiveSelectionStore.clear()
                        displaySnapshot.routes.forEach { route ->
                            folderSyncCursorStore.clear("${route.id}::archive")
                            folderSyncCursorStore.clear(route.id)
                            mobileApiCursorStore.clear(route.id)
                        }
                        coroutineScope.launch {
                            // Archives are dropped on the IO dispatcher after the cursors are
                            // cleared, and the refresh runs only after the drop finishes.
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
            // The ticket can be absent from the snapshot, for example after a resync, so a
            // fallback is kept.
            val snapshotTicket = displaySnapshot.tickets.firstOrNull { it.id == state.ticket.id }
            // Starts from the ticket passed in navigation and is reset only when another ticket id
            // is opened.
            var cachedTicket by remember(state.ticket.id) { mutableStateOf(state.ticket) }
            // Navigation ticket with queued actions applied, recomputed when the nonce changes
            // after a new action.
            val fallbackTicket = remember(state.ticket, pendingActionNonce) {
                state.ticket.withPendingActions(
                    pendingActionStore.load(state.ticket.id, currentUser.fullName),
                    currentUser.id,
                    currentUser.fullName,
                )
            }
            // Keeps the remembered copy current with whichever source exists; both sources share
            // the id, so pickStableDetailTicket takes the candidate.
            LaunchedEffect(snapshotTicket, fallbackTicket) {
                cachedTicket = if (snapshotTicket != null) {
                    pickStableDetailTicket(cachedTicket, snapshotTicket)
                } else {
                    pickStableDetailTicket(cachedTicket, fallbackTicket)
                }
            }
            // The fresh snapshot ticket is used directly in this frame instead of waiting for the
            // effect.
            val currentTicket = snapshotTicket?.let { pickStableDetailTicket(cachedTicket, it) } ?: cachedTicket
            // The route is looked up by the current ticket first and by the navigation ticket
            // second; if neither exists the screen switches to Groups and this composable returns
            // early.
            val route = displaySnapshot.routes.firstOrNull { it.id == currentTicket.routeId }
                ?: displaySnapshot.routes.firstOrNull { it.id == state.ticket.routeId }
                ?: run {
                    screenState = ScreenState.Groups
                    return
                }
            val canSendUk = profileSettingsStore.load()?.canSendUk ?: false
            // The scope string built from a fixed prefix, the user id and name must match the one
            // used for upload below, or this count would not see the reserved batch.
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
                        // Ownership is checked before anything is stored or sent; the reason text
                        // becomes the failure message.
                        val reason = currentTicket.ownershipBlockedReason(action, currentUser)
                        if (reason != null) {
                            throw IllegalStateException(reason)
                        }
                        val profile = profileSettingsStore.load() ?: error("Не найден рабочий профиль")
                        // Blank text with a photo becomes "Фото"; missing text falls back per
                        // action, so TRANSFER_UK without text sends a fixed transfer sentence and
                        // COMMENT without text or photo gets null.
                        val pendingBody = text?.trim()?.ifBlank { if (attachment != null) "Фото" else null }
                            ?: when (action) {
                                TicketActionType.COMMENT -> if (attachment != null) "Фото" else null
                                TicketActionType.TRANSFER_UK -> "Не возможно устранить. Передать заявку в УК"
                                TicketActionType.TRANSFER_RSO -> "Не возможно устранить. Передать заявку в РСО"
                                else -> null
                            }
                        // The id is resolved from ticket, action, body, attachment SHA-1 and
                        // actor, and the same id then goes to send, mark and
                        // clearSubmissionReservation.
                        val clientMessageId = pendingActionStore.resolveOrCreateClientMessageId(
                            currentTicket.id,
                            action,
                            pendingBody,
                            attachment?.bytes?.let { it.sha1() },
                            currentUser.id,
                            currentUser.fullName,
                        )
                        TicketActionSender(
                            connectionSettingsStore.load(), profile, transportModeStore.load(), appVersionNoticeStore,
                        ).send(currentTicket, route, action, clientMessageId, text, attachment)
                        // Marked pending only after send returns, so a failed send marks nothing.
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
                        pendingActionStore.clearSubmissionReservation(currentTicket.id, clientMessageId)
                        // Bumping the nonce redraws the details and counters with the new pending
                        // action.
                        pendingActionNonce++
                    }
                },
                pendingPhotoCount,
                { attachments, comment, progress ->
                    val result = runCatching {
                        val scope = "https://service.example|" + currentUser.id + "|" + currentUser.fullName
                        // An existing pending batch for this ticket and scope is resumed; only a
                        // new batch checks ownership and reserves the chosen files and comment.
                        val batch = photoBatchStore.pending(currentTicket.id, scope) ?: run {
                            currentTicket.ownershipBlockedReason(TicketActionType.COMMENT, currentUser)
                                ?.let { error(it) }
                            photoBatchStore.reserve(currentTicket.id, route.id, scope, comment, attachments)
                        }
                        val profile = profileSettingsStore.load() ?: error("Не найден рабочий профиль")
                        val accepted = TicketActionSender(
                            connectionSettingsStore.load(), profile, transportModeStore.load(), appVersionNoticeStore,
                        ).sendPhotos(currentTicket, route, batch, photoBatchStore, progress)
                        // The accepted batch is recorded as a pending action before it is
                        // acknowledged in the photo store.
                        pendingActionStore.markPhotoBatch(accepted, currentUser.id, currentUser.fullName)
                        photoBatchStore.acknowledge(accepted.id)
                    }
                    // The nonce is bumped on success and failure alike, so the pending photo count
                    // always refreshes.
                    withContext(Dispatchers.Main) { pendingActionNonce++ }
                    result
                },
            )
        }
        else -> {}
    }

    // Polls the open ticket every 15 s with route-scoped quiet refreshes while the details stay
    // open.
    LaunchedEffect(setupCompletedNonce, screenState, showSetupScreen) {
        if (showSetupScreen) return@LaunchedEffect
        val detailState = screenState as? ScreenState.TicketDetails ?: return@LaunchedEffect
        while (screenState is ScreenState.TicketDetails) {
            // The raw snapshot is used here with this ticket's queued actions applied, falling
            // back to the navigation ticket.
            val pendingForTicket = pendingActionStore.load(detailState.ticket.id, currentUser.fullName)
            val latestTicket = snapshot?.tickets?.firstOrNull { it.id == detailState.ticket.id }
                ?.let { it.withPendingActions(pendingForTicket, currentUser.id, currentUser.fullName) }
                ?: detailState.ticket.withPendingActions(pendingForTicket, currentUser.id, currentUser.fullName)
            // Archives are synced when the ticket is done or a photo or DONE action is queued,
            // since a closed ticket may move to an archive folder.
            val shouldSyncArchives = latestTicket.status == TicketStatus.DONE ||
                pendingForTicket.any { it.hasAttachment || it.action == TicketActionType.DONE }
            // A closed ticket with nothing pending needs no more polling.
            if (latestTicket.status == TicketStatus.DONE && pendingForTicket.isEmpty()) return@LaunchedEffect
            // A running refresh skips this tick rather than waiting.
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

// Folds pending local actions into the ticket as local events, updating owner and status.
private fun TicketSummary.withPendingActions(
    pendingActions: List<PendingAction>,
    actorUserId: String?,
    actorName: String?,
): TicketSummary {
    // Without queued actions the ticket object is returned unchanged.
    if (pendingActions.isEmpty()) return this
    var updated = this
    val mutableEvents = events.toMutableList()
    // Actions are applied oldest first, so later actions see the owner and status set by earlier
    // ones.
    pendingActions.sortedBy { it.happenedAtEpochMillis }.forEachIndexed { index, action ->
        val actionUserId = action.actorUserId?.trim()?.takeIf { it.isNotBlank() } ?: actorUserId
        val actionName = action.actorName?.trim()?.takeIf { it.isNotBlank() } ?: actorName
        // The event list grows as events are added, so orders never collide and stay above server
        // events: with 3 events the first action gets 1003 and the next 1005.
        val sortOrder = mutableEvents.size + index + 1_000
        when (action.action) {
            TicketActionType.TAKEN -> {
                // A local event is added only when the ticket has no event of that type yet, so an
                // action the server already reported is not shown twice.
                if (mutableEvents.none { it.type == TicketEventType.TAKEN }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-taken-${action.happenedAtEpochMillis}",
                        type = TicketEventType.TAKEN,
                        title = "Принял",
                        timestamp = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName принял заявку",
                        happenedAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.ARRIVED -> {
                if (mutableEvents.none { it.type == TicketEventType.ARRIVED }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-arrived-${action.happenedAtEpochMillis}",
                        type = TicketEventType.ARRIVED,
                        title = "Прибыл",
                        timestamp = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName прибыл",
                        happenedAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.TRANSFER_UK -> {
                if (mutableEvents.none { it.type == TicketEventType.TRANSFER_UK }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-transfer-uk-${action.happenedAtEpochMillis}",
                        type = TicketEventType.TRANSFER_UK,
                        title = "Передано в УК",
                        timestamp = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName передал заявку в УК",
                        happenedAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.TRANSFER_RSO -> {
                if (mutableEvents.none { it.type == TicketEventType.TRANSFER_RSO }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-transfer-rso-${action.happenedAtEpochMillis}",
                        type = TicketEventType.TRANSFER_RSO,
                        title = "Передано в РСО",
                        timestamp = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName передал заявку в РСО",
                        happenedAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.DONE -> {
                if (mutableEvents.none { it.type == TicketEventType.DONE }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-done-${action.happenedAtEpochMillis}",
                        type = TicketEventType.DONE,
                        title = "Устранено",
                        timestamp = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName устранил",
                        happenedAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    // DONE is the one action that sets status to DONE; the other state actions set
                    // IN_PROGRESS.
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.DONE)
                }
            }
            TicketActionType.COMMENT -> {
                // A comment with only a photo reads "Фото"; an empty comment without a photo is
                // skipped.
                val comment = action.body?.trim().orEmpty().ifBlank {
                    if (action.hasAttachment) "Фото" else ""
                }
                // Returning from the lambda skips only this action and continues with the next
                // one.
                if (comment.isBlank()) return@forEachIndexed
                val details = "$actionName сообщил: $comment"
                // Comments are matched by full text and attachment path, so two different comments
                // of the same kind can both appear.
                if (mutableEvents.none { it.type == TicketEventType.COMMENT && it.body == details && it.attachmentPath == action.attachmentPath }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-comment-${action.happenedAtEpochMillis}",
                        type = TicketEventType.COMMENT,
                        title = "Комментарий",
                        timestamp = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = details,
                        happenedAtEpochMillis = action.happenedAtEpochMillis,
                        attachmentPath = action.attachmentPath,
                        sortOrder = sortOrder,
                    )
                    // A comment keeps any existing owner and only moves a NEW ticket to
                    // IN_PROGRESS.
                    val ownerUserId = updated.ownerUserId ?: actionUserId
                    val ownerName = updated.ownerName ?: actionName
                    val status = if (updated.status == TicketStatus.NEW) TicketStatus.IN_PROGRESS else updated.status
                    updated = updated.copy(ownerUserId = ownerUserId, ownerName = ownerName, status = status)
                }
            }
            else -> Unit
        }
    }
    // Returns the ticket with the merged events and the owner and status set by the actions above.
    return updated.copy(events = mutableEvents)
}

/**
 * Returns the candidate only for the same ticket id, so an update for another ticket never
 * replaces the one on screen.
 */
fun pickStableDetailTicket(current: TicketSummary, candidate: TicketSummary): TicketSummary =
    if (candidate.id == current.id) {
        candidate
    } else {
        current
    }

/**
 * Uses the device time zone, giving day.month.year hour:minute text such as 05.03.2024 14:07.
 */
private fun formatPendingActionTime(epochMillis: Long): String =
    DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm")
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

/**
 * Produces lowercase hex with two digits per byte, 40 characters for SHA-1.
 */
private fun ByteArray.sha1(): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(this)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

// Keeps known route ids in their saved order and appends any new ones at the end.
private fun normalizeRouteOrder(currentOrder: List<String>, routes: List<RouteSummary>): List<String> {
    // An empty route list clears the order completely.
    if (routes.isEmpty()) return emptyList()
    val routeIds = routes.map { it.id }
    // Current order [b, x, a] with routes [a, b, c] keeps [b, a], appends missing [c] and gives
    // [b, a, c].
    val existing = currentOrder.filter { it in routeIds }
    val missing = routeIds.filterNot { it in existing }
    return existing + missing
}

private fun applyRouteOrder(routes: List<RouteSummary>, currentOrder: List<String>): List<RouteSummary> {
    // Zero or one route needs no sorting.
    if (routes.size <= 1) return routes
    val normalizedOrder = normalizeRouteOrder(currentOrder, routes)
    // Every route id appears in the normalized order, so each route gets an index from it.
    val orderById = normalizedOrder.withIndex().associate { (index, id) -> id to index }
    return routes.sortedBy { route -> orderById[route.id] ?: Int.MAX_VALUE }
}

@Composable
private fun LoadingScreen(
    loadingError: String?,
    loadingText: String,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The spinner stays visible even with an error; the error text replaces the loading text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Text(
            text = loadingError ?: loadingText,
            modifier = Modifier.padding(top = 16.dp)
        )
        // Retry and settings appear only with an error, so a normal load cannot be interrupted.
        if (loadingError != null) {
            TextButton(
                onClick = onRetry,
                modifier = Modifier.padding(top = 8.dp)
            ) { Text("Повторить") }
            TextButton(onClick = onOpenSettings) { Text("Настройки") }
        }
    }
}

private fun List<TicketSummary>.filterByMode(
    mode: TicketListMode,
    user: AppUser,
): List<TicketSummary> = when (mode) {
    TicketListMode.ALL -> this
    TicketListMode.NEW -> filter { it.status == TicketStatus.NEW }
    TicketListMode.IN_PROGRESS -> filter { it.status == TicketStatus.IN_PROGRESS }
    TicketListMode.DONE -> filter { it.status == TicketStatus.DONE }
    // MINE relies on isOwnedBy of the ticket for the given user.
    TicketListMode.MINE -> filter { it.isOwnedBy(user) }
}

/**
 * Accessors over MutableState.value; handleRevokedAccess, applyDutyState and navigateBack write
 * their state through them.
 */
private fun readNotifications(state: State<List<NotificationFeedItem>>): List<NotificationFeedItem> =
  state.value
private fun readNotificationTarget(state: State<NotificationTarget?>): NotificationTarget? = state.value
private fun readSetupCompletedNonce(state: MutableState<Int>): Int =
  state.value
private fun writeSetupCompletedNonce(state: MutableState<Int>, value: Int) {
  state.value = value
}
private fun readShowSetupScreen(state: MutableState<Boolean>): Boolean =
  state.value
private fun writeShowSetupScreen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
private fun readSnapshot(state: MutableState<AppSnapshot?>): AppSnapshot? = state.value
fun writeSnapshot(state: MutableState<AppSnapshot?>, value: AppSnapshot?) {
  state.value = value
}
private fun readLoadingError(state: MutableState<String?>): String? = state.value
fun writeLoadingError(state: MutableState<String?>, value: String?) {
  state.value = value
}
private fun readLoadAttempt(state: MutableState<Int>): Int =
  state.value
private fun writeLoadAttempt(state: MutableState<Int>, value: Int) {
  state.value = value
}
private fun readIsRefreshing(state: MutableState<Boolean>): Boolean =
  state.value
private fun writeIsRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
private fun readIsQuietRefreshing(state: MutableState<Boolean>): Boolean =
  state.value
private fun writeIsQuietRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
private fun readRefreshStartedAtEpochMillis(state: MutableState<Long?>): Long? = state.value
private fun writeRefreshStartedAtEpochMillis(state: MutableState<Long?>, value: Long?) {
  state.value = value
}
private fun readNetworkAvailability(state: MutableState<NetworkAvailability>): NetworkAvailability =
  state.value
private fun writeNetworkAvailability(state: MutableState<NetworkAvailability>, value: NetworkAvailability) {
  state.value = value
}
private fun readIsDutyChanging(state: MutableState<Boolean>): Boolean =
  state.value
fun writeIsDutyChanging(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
private fun readIsReindexing(state: MutableState<Boolean>): Boolean =
  state.value
fun writeIsReindexing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
fun readPendingActionNonce(state: MutableState<Int>): Int =
  state.value
fun writePendingActionNonce(state: MutableState<Int>, value: Int) {
  state.value = value
}
private fun readIsOnDuty(state: MutableState<Boolean>): Boolean =
  state.value
private fun writeIsOnDuty(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
private fun readLastShiftHandoff(state: MutableState<ShiftHandoff?>): ShiftHandoff? = state.value
private fun writeLastShiftHandoff(state: MutableState<ShiftHandoff?>, value: ShiftHandoff?) {
  state.value = value
}
private fun readRouteOrder(state: MutableState<List<String>>): List<String> =
  state.value
private fun writeRouteOrder(state: MutableState<List<String>>, value: List<String>) {
  state.value = value
}
private fun readCurrentMode(state: MutableState<TicketListMode>): TicketListMode =
  state.value
private fun writeCurrentMode(state: MutableState<TicketListMode>, value: TicketListMode) {
  state.value = value
}
private fun readScreenState(state: MutableState<ScreenState>): ScreenState =
  state.value
private fun writeScreenState(state: MutableState<ScreenState>, value: ScreenState) {
  state.value = value
}
private fun readDetailReturn(state: MutableState<ScreenState>): ScreenState =
  state.value
private fun writeDetailReturn(state: MutableState<ScreenState>, value: ScreenState) {
  state.value = value
}
private fun readNotificationError(state: MutableState<String?>): String? = state.value
fun writeNotificationError(state: MutableState<String?>, value: String?) {
  state.value = value
}

internal fun applyDutyState(
  dutySettingsStore: DutySettingsStore,
  context: Context,
  isOnDuty: MutableState<Boolean>,
  enabled: Boolean,
) {
  // The UI flag flips before the store is saved and services change.
  writeIsOnDuty(isOnDuty, enabled)
  dutySettingsStore.save(enabled)

  // Enabling also queues an immediate sync; disabling only stops foreground sync.
  if (enabled) {
    ForegroundSyncController.start(context)
    SyncWorkScheduler.enqueueImmediate(context)
  } else {
    ForegroundSyncController.stop(context)
  }
}

// Clears the stored access session and resets the UI state back to the setup screen.
internal suspend fun handleRevokedAccess(
  context: Context,
  lastShiftHandoff: MutableState<ShiftHandoff?>,
  snapshot: MutableState<AppSnapshot?>,
  loadingError: MutableState<String?>,
  isRefreshing: MutableState<Boolean>,
  refreshStartedAtEpochMillis: MutableState<Long?>,
  isOnDuty: MutableState<Boolean>,
  showSetupScreen: MutableState<Boolean>,
  setupCompletedNonce: MutableState<Int>,
  loadAttempt: MutableState<Int>,
) {
  // The access session is cleared on the IO dispatcher before the UI state is reset.
  withContext(Dispatchers.IO) {
    AccessSessionManager.clear(context)
  }
  writeLastShiftHandoff(lastShiftHandoff, null)
  writeSnapshot(snapshot, null)
  writeLoadingError(loadingError, null)
  writeIsRefreshing(isRefreshing, false)
  writeRefreshStartedAtEpochMillis(refreshStartedAtEpochMillis, null)
  writeIsOnDuty(isOnDuty, false)
  // Opening setup plus bumping both counters drops the main screens and re-runs the load effects
  // once setup completes again.
  writeShowSetupScreen(showSetupScreen, true)
  writeSetupCompletedNonce(setupCompletedNonce, readSetupCompletedNonce(setupCompletedNonce) + 1)
  writeLoadAttempt(loadAttempt, readLoadAttempt(loadAttempt) + 1)
}

// From ticket details, returns to the screen the details were opened from; otherwise to the groups.
private fun navigateBack(
  screenState: MutableState<ScreenState>,
  detailReturn: MutableState<ScreenState>,
) {
  writeScreenState(
    screenState,
    if (readScreenState(screenState) is ScreenState.TicketDetails) {
      readDetailReturn(detailReturn)
    } else {
      ScreenState.Groups
    },
  )
}

// Refreshes the app snapshot: checks the network first, then runs the refresh block with a
// timeout and handles revoked access and load errors.
internal suspend fun performRefresh(
    isRefreshing: MutableState<Boolean>,
    isQuietRefreshing: MutableState<Boolean>,
    networkAvailability: MutableState<NetworkAvailability>,
    context: Context,
    refreshStartedAtEpochMillis: MutableState<Long?>,
    repository: LocalAppRepository,
    snapshot: MutableState<AppSnapshot?>,
    loadingError: MutableState<String?>,
    lastShiftHandoff: MutableState<ShiftHandoff?>,
    isOnDuty: MutableState<Boolean>,
    showSetupScreen: MutableState<Boolean>,
    setupCompletedNonce: MutableState<Int>,
    loadAttempt: MutableState<Int>,
    refreshBlock: () -> AppSnapshot,
    showProgressBanner: Boolean = true
) {
    // The banner flag and the quiet flag are separate, and each caller checks both before
    // starting, so a visible and a quiet refresh never overlap.
    if (showProgressBanner) {
        isRefreshing.value = true
    } else {
        isQuietRefreshing.value = true
    }
    // Setting CHECKING first shows the probe in progress.
    networkAvailability.value = NetworkAvailability.CHECKING
    val latestNetworkAvailability = withContext(Dispatchers.IO) {
        NetworkAvailabilityProbe.detect(context)
    }
    networkAvailability.value = latestNetworkAvailability
    // Offline stops here without running the block, and only the flag that was set is cleared.
    if (latestNetworkAvailability == NetworkAvailability.OFFLINE) {
        if (showProgressBanner) {
            isRefreshing.value = false
            refreshStartedAtEpochMillis.value = null
        } else {
            isQuietRefreshing.value = false
        }
        return
    }
    val refreshStartedAt = System.currentTimeMillis()
    // The start time is published only for the banner; quiet refreshes keep it null.
    if (showProgressBanner) {
        refreshStartedAtEpochMillis.value = refreshStartedAt
    }
    val refreshResult = runCatching {
        // The block is blocking code; runInterruptible lets the 60 s timeout interrupt its thread
        // instead of waiting for it to return.
        withTimeout(60_000L) {
            runInterruptible(Dispatchers.IO) {
                refreshBlock()
            }
        }
    }
    refreshResult.onSuccess { refreshed ->
        snapshot.value = withContext(Dispatchers.IO) { repository.loadCached() } ?: refreshed
        loadingError.value = null
    }
    refreshResult.onFailure { error ->
        if (error is AccessRevokedException) {
            handleRevokedAccess(
                context = context,
                lastShiftHandoff = lastShiftHandoff,
                snapshot = snapshot,
                loadingError = loadingError,
                isRefreshing = isRefreshing,
                refreshStartedAtEpochMillis = refreshStartedAtEpochMillis,
                isOnDuty = isOnDuty,
                showSetupScreen = showSetupScreen,
                setupCompletedNonce = setupCompletedNonce,
                loadAttempt = loadAttempt,
            )
        } else if (snapshot.value == null) {
            loadingError.value = when (error) {
                is TimeoutCancellationException -> "Превышено время ожидания канала заявок"
                else -> error.message ?: "Не удалось обновить заявки"
            }
        }
    }
    // Keep the progress banner on screen for a minimum time so it does not just flicker.
    val elapsed = System.currentTimeMillis() - refreshStartedAt
    val minVisibleMillis = 1_200L
    // A refresh that took 300 ms waits another 900 ms, so the banner stays at least 1200 ms.
    if (showProgressBanner && elapsed < minVisibleMillis) {
        delay(minVisibleMillis - elapsed)
    }
    // Flags are reset on every path that reaches the end, including failure.
    if (showProgressBanner) {
        isRefreshing.value = false
        refreshStartedAtEpochMillis.value = null
    } else {
        isQuietRefreshing.value = false
    }
}

private fun bootstrapSnapshot(
    profile: ProfileSettings,
    connection: MailConnectionConfig,
): AppSnapshot {
    // The company name doubles as its id, so routes and user link to the company by name.
    val company = Company(
        id = profile.companyName,
        name = profile.companyName,
    )
    val currentUser = AppUser(
        id = profile.userId ?: profile.fullName,
        fullName = profile.fullName,
        role = profile.role,
        companyId = company.id,
        initials = profile.initials,
    )
    // Each configured route becomes a member route with titles from its config and zero counters.
    val routes = connection.routes.map { route ->
        RouteSummary(
            id = route.routeId,
            companyId = company.id,
            title = route.displayTitle(),
            description = route.displayDescription(),
            accessRole = AccessRole.MEMBER,
        )
    }
    return AppSnapshot(
        company = company,
        currentUser = currentUser,
        routes = routes,
        routeCounters = routes.associate { it.id to RouteCounters(0, 0, 0) },
        tickets = emptyList(),
        syncStatus = SyncStatus(
            sourceName = "Подключение настроено",
            syncedAtEpochMillis = 0L,
        ),
    )
}

private fun AppSnapshot.applyConnectionCode(
    profile: ProfileSettings,
    connection: MailConnectionConfig,
): AppSnapshot {
    val routesById = connection.routes.associateBy { it.routeId }
    // Routes missing from the connection are kept as they are, and routes new in the connection
    // are not added here.
    val routes = routes.map { route ->
        val configuredRoute = routesById[route.id]
        if (configuredRoute == null) {
            route
        } else {
            route.copy(
                companyId = configuredRoute.companyName.ifBlank { route.companyId },
                title = configuredRoute.displayTitle().ifBlank { route.title },
                description = configuredRoute.displayDescription(),
            )
        }
    }
    return copy(
        company = company.copy(name = profile.companyName),
        currentUser = currentUser.copy(
            id = profile.userId ?: currentUser.id,
            fullName = profile.fullName,
            role = profile.role,
            companyId = company.id,
            initials = profile.initials,
        ),
        routes = routes,
    )
}

// Applies queued offline actions to every ticket and recounts the per-route status counters.
private fun AppSnapshot.withPendingActions(pendingActionStore: PendingActionStore): AppSnapshot {
    // Each ticket gets its own queued actions for the current user name.
    val tickets = tickets.map { ticket ->
        ticket.withPendingActions(
            pendingActions = pendingActionStore.load(ticket.id, currentUser.fullName),
            actorUserId = currentUser.id,
            actorName = currentUser.fullName,
        )
    }
    // Counters are rebuilt from the merged tickets, so queued local actions change the counts; a
    // route without tickets gets zeros.
    val counters = routes.associate { route ->
        val routeTickets = tickets.filter { it.routeId == route.id }
        route.id to RouteCounters(
            newCount = routeTickets.count { it.status == TicketStatus.NEW },
            inProgressCount = routeTickets.count { it.status == TicketStatus.IN_PROGRESS },
            doneCount = routeTickets.count { it.status == TicketStatus.DONE },
        )
    }
    return copy(tickets = tickets, routeCounters = counters)
}
