package ru.garvatix.app.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

internal suspend fun LocalAppRepository.initialLoadResult(
    initialRefreshDelayMillis: Long,
    syncTimeout: Long,
): AppSnapshot {
    // A zero or negative delay skips waiting.
    if (initialRefreshDelayMillis > 0L) {
        delay(initialRefreshDelayMillis)
    }
    // The timeout covers only refresh, not the delay before it.
    return withTimeout(syncTimeout) {
        refresh(syncArchives = true)
    }
}
