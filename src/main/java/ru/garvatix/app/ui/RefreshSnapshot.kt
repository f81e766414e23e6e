/*
 * Reloads all screen data by giving performRefresh a block that calls repository.refresh(true). It
 * takes the same state holders as refreshCurrentRoute and forwards them by name, so both paths
 * share one update routine and differ only in the block.
 */
package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.network.NetworkAvailability

/** Заново загружает все данные экрана. */
internal suspend fun refreshSnapshot(
    repository: LocalAppRepository,
    isRefreshing: MutableState<Boolean>,
    isQuietRefreshing: MutableState<Boolean>,
    networkAvailability: MutableState<NetworkAvailability>,
    context: Context,
    refreshStartedAtEpochMillis: MutableState<Long?>,
    snapshot: MutableState<AppSnapshot?>,
    loadingError: MutableState<String?>,
    lastShiftHandoff: MutableState<ShiftHandoff?>,
    isOnDuty: MutableState<Boolean>,
    showSetupScreen: MutableState<Boolean>,
    setupCompletedNonce: MutableState<Int>,
    loadAttempt: MutableState<Int>,
) {
    // Unlike the route refresh, this block reads no ScreenState, so it works from any screen; the
    // AppSnapshot returned by repository.refresh(true) goes back to performRefresh.
    performRefresh(
        isRefreshing = isRefreshing,
        isQuietRefreshing = isQuietRefreshing,
        networkAvailability = networkAvailability,
        context = context,
        refreshStartedAtEpochMillis = refreshStartedAtEpochMillis,
        repository = repository,
        snapshot = snapshot,
        loadingError = loadingError,
        lastShiftHandoff = lastShiftHandoff,
        isOnDuty = isOnDuty,
        showSetupScreen = showSetupScreen,
        setupCompletedNonce = setupCompletedNonce,
        loadAttempt = loadAttempt,
        refreshBlock = {
            repository.refresh(true)
        },
    )
}
