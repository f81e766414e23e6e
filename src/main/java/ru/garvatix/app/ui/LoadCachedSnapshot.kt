package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

/** Загружает последний локальный снимок. */
internal suspend fun loadCachedSnapshot(repository: LocalAppRepository): AppSnapshot {
    // Returns whatever the repository holds, with no freshness check made here.
    return repository.loadCached()
}
