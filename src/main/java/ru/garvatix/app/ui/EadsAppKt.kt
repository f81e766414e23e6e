package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.AccessSessionManager
import ru.garvatix.app.data.local.DutySettingsStore
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.model.TicketListMode
import ru.garvatix.app.network.NetworkAvailability
import ru.garvatix.app.notifications.NotificationFeedItem
import ru.garvatix.app.notifications.NotificationTarget
import ru.garvatix.app.sync.ForegroundSyncController
import ru.garvatix.app.sync.SyncWorkScheduler

/**
 * Each accessor only reads or assigns the state's value. Writing a MutableState makes Compose
 * recompose whatever reads it.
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

private fun applyDutyState(
  dutySettingsStore: DutySettingsStore,
  context: Context,
  isOnDuty: MutableState<Boolean>,
  enabled: Boolean,
) {
  // The UI flag changes before the setting is saved, so the screen reflects the toggle right away.
  writeIsOnDuty(isOnDuty, enabled)
  dutySettingsStore.save(enabled)

  // Going on duty starts foreground sync and also queues an immediate sync run. Going off duty
  // only stops the foreground controller.
  if (enabled) {
    ForegroundSyncController.start(context)
    SyncWorkScheduler.enqueueImmediate(context)
  } else {
    ForegroundSyncController.stop(context)
  }
}

// Clears the stored access session and resets the UI state back to the setup screen.
private suspend fun handleRevokedAccess(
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
  // The stored session is cleared on the IO dispatcher, and the UI resets below run only after it
  // finishes, so no reload can start while the old session is still stored.
  withContext(Dispatchers.IO) {
    AccessSessionManager.clear(context)
  }
  // The in-memory state is cleared after the session, so the next snapshot cannot mix with data
  // from the revoked session.
  writeLastShiftHandoff(lastShiftHandoff, null)
  writeSnapshot(snapshot, null)
  writeLoadingError(loadingError, null)
  writeIsRefreshing(isRefreshing, false)
  writeRefreshStartedAtEpochMillis(refreshStartedAtEpochMillis, null)
  // Only the in-memory duty flag is reset here; the duty store and the sync controller are left as
  // they are.
  writeIsOnDuty(isOnDuty, false)
  writeShowSetupScreen(showSetupScreen, true)
  // The nonce is bumped rather than set, so observers see a change even when the setup screen was
  // already showing. At Int.MAX_VALUE it wraps to Int.MIN_VALUE, which still differs from the old
  // value.
  writeSetupCompletedNonce(setupCompletedNonce, readSetupCompletedNonce(setupCompletedNonce) + 1)
  // Bumping the attempt counter lets anything keyed on it start a fresh load, for example 3
  // becomes 4.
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
