package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

/**
 * Callback form of repository.refresh(true), for callers expecting a snapshot supplier.
 */
private class RefreshAllSnapshot(
    private val repository: LocalAppRepository
) : () -> AppSnapshot {
    override fun invoke(): AppSnapshot = repository.refresh(true)
}
