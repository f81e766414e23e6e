package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.model.TicketSummary

/**
 * Refreshes only latestTicket's route; tickets are never force-synced, and archives sync only when
 * shouldSyncArchives is true.
 */
private class RefreshRouteSnapshot(
    private val repository: LocalAppRepository,
    private val latestTicket: TicketSummary,
    private val shouldSyncArchives: Boolean,
) : () -> AppSnapshot {
    override fun invoke(): AppSnapshot = repository.refreshRoute(
        routeId = latestTicket.routeId,
        syncArchives = shouldSyncArchives,
        forceTicketsSync = false,
    )
}
