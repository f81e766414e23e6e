/*
 * Refreshes the tickets of one route by handing performRefresh a block that calls
 * repository.refreshRoute with the open route's id. Every state holder is forwarded unchanged, so
 * performRefresh alone decides how refresh flags, network status, snapshot and errors change.
 */
package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.network.NetworkAvailability

/** Обновляет список заявок только для текущего открытого экрана. */
internal suspend fun refreshCurrentRoute(
    repository: LocalAppRepository,
    screenState: ScreenState,
    includeArchives: Boolean,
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
    // The route id is read inside the block by casting screenState to GroupTickets, so callers
    // must pass only that variant; any other ScreenState throws ClassCastException when the block
    // runs. The AppSnapshot returned by refreshRoute is what performRefresh receives, whereas
    // refreshSnapshot reloads everything.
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
            repository.refreshRoute(
                (screenState as ScreenState.GroupTickets).route.id,
                includeArchives,
                false,
            )
        },
    )
}
