/*
 * Wipes stored sync state and the cache, forces a repository refresh on the IO dispatcher, then
 * puts the result into Compose state. On success the snapshot is set and the loading error is
 * cleared. Revoked access goes to handleRevokedAccess along with the UI state, and other failures
 * set the error text. The reindexing flag is lowered on every exit.
 */
package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.data.sync.AccessRevokedException

internal suspend fun reindexEffect(
    folderSyncCursorStore: FolderSyncCursorStore,
    archiveSelectionStore: ArchiveSelectionStore,
    repository: LocalAppRepository,
    snapshot: MutableState<AppSnapshot?>,
    loadingError: MutableState<String?>,
    context: Context,
    lastShiftHandoff: MutableState<ShiftHandoff?>,
    isRefreshing: MutableState<Boolean>,
    refreshStartedAtEpochMillis: MutableState<Long?>,
    isOnDuty: MutableState<Boolean>,
    showSetupScreen: MutableState<Boolean>,
    setupCompletedNonce: MutableState<Int>,
    loadAttempt: MutableState<Int>,
    isReindexing: MutableState<Boolean>,
) {
    val reindexResult = runCatching {
        withContext(Dispatchers.IO) {
            // Clearing runs before the forced refresh, so the refresh starts with no stored
            // cursors, archive selection or cache.
            folderSyncCursorStore.clearAll()
            archiveSelectionStore.clear()
            repository.clearCache()
            repository.refresh(force = true)
        }
    }
    reindexResult.onSuccess { loaded ->
        // Prefer the cached snapshot; fall back to the freshly loaded one.
        snapshot.value = withContext(Dispatchers.IO) {
            repository.stableSnapshot()
        } ?: loaded
        loadingError.value = null
    }
    // runCatching catches every Throwable, cancellation included, so cancellation is rethrown
    // here. isReindexing is reset first because the throw skips the reset at the end of the
    // function.
    reindexResult.onFailure { error ->
        if (error is CancellationException) {
            // Cancellation goes on to the caller, not into the loading error.
            isReindexing.value = false
            throw error
        }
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
        } else {
            // A null exception message falls back to a fixed text.
            loadingError.value = error.message ?: "Не удалось переиндексировать заявки"
        }
    }
    // Reached after success and after any failure other than cancellation.
    isReindexing.value = false
}
