package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.data.sync.AccessRevokedException
import ru.garvatix.app.network.NetworkAvailability
import ru.garvatix.app.network.NetworkAvailabilityProbe

// Refreshes the app snapshot: checks the network first, then runs the refresh block with a
// timeout and handles revoked access and load errors.
private suspend fun performRefresh(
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
    if (showProgressBanner) {
        isRefreshing.value = true
    } else {
        isQuietRefreshing.value = true
    }
    networkAvailability.value = NetworkAvailability.CHECKING
    val latestNetworkAvailability = withContext(Dispatchers.IO) {
        NetworkAvailabilityProbe.detect(context)
    }
    networkAvailability.value = latestNetworkAvailability
    // When offline, only the busy flags are reset, so the snapshot and error remain as they were.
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
    if (showProgressBanner) {
        // A quiet refresh never records a start time.
        refreshStartedAtEpochMillis.value = refreshStartedAt
    }
    val refreshResult = runCatching {
        withTimeout(60_000L) {
            // runInterruptible lets the 60-second timeout interrupt the blocking refreshBlock
            // thread; withTimeout alone could not stop a blocking call.
            runInterruptible(Dispatchers.IO) {
                refreshBlock()
            }
        }
    }
    // The cached repository snapshot takes priority over the value returned by refreshBlock, which
    // is used only when the cache yields null.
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
            // An error message is shown only when there is no snapshot at all, so existing data
            // stays visible after a failed refresh.
            loadingError.value = when (error) {
                is TimeoutCancellationException -> "Превышено время ожидания канала заявок"
                else -> error.message ?: "Не удалось обновить заявки"
            }
        }
    }
    // Keep the progress banner on screen for a minimum time so it does not just flicker.
    val elapsed = System.currentTimeMillis() - refreshStartedAt
    val minVisibleMillis = 1_200L
    // For example, a refresh finishing in 400 ms waits another 800 ms, while one taking 1,500 ms
    // hides the banner at once.
    if (showProgressBanner && elapsed < minVisibleMillis) {
        delay(minVisibleMillis - elapsed)
    }
    if (showProgressBanner) {
        isRefreshing.value = false
        refreshStartedAtEpochMillis.value = null
    } else {
        isQuietRefreshing.value = false
    }
}
