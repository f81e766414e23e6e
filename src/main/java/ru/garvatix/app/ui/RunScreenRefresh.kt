/*
 * Forwards the refresh state holders to performRefresh in that function's parameter order and adds
 * an ArchivePageLoader built from the same repository and screen state.
 */
package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.network.NetworkAvailability

/**
 * Each MutableState is passed as the same object, so performRefresh's writes reach the caller's
 * state directly.
 */
private suspend fun runScreenRefresh(
    repository: LocalAppRepository,
    screenState: ScreenState,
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
    loadAttempt: MutableState<Int>
) = performRefresh(
    isRefreshing,
    isQuietRefreshing,
    networkAvailability,
    context,
    refreshStartedAtEpochMillis,
    repository,
    snapshot,
    loadingError,
    lastShiftHandoff,
    isOnDuty,
    showSetupScreen,
    setupCompletedNonce,
    loadAttempt,
    ArchivePageLoader(repository = repository, screenState = screenState)
)
