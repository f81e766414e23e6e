/*
 * Keeps the local store in step with a sync data source and turns newly seen ticket events into
 * notifications. syncIfNeeded decides whether a pull is due: the store is empty, the last sync is
 * over a minute old, or the caller forces it. It then holds a lock shared by every instance while
 * performSync runs. performSync reads the current store state, pulls a snapshot and prepares
 * notifications. It then writes through applyMobileSync when the result carries a mobile commit,
 * or through replaceAll otherwise.
 */
package ru.garvatix.app.data.sync

import java.util.concurrent.locks.ReentrantLock
import ru.garvatix.app.data.local.AppDao
import ru.garvatix.app.data.local.AppSessionEntity
import ru.garvatix.app.data.local.SyncStateEntity
import ru.garvatix.app.data.local.toEntity
import ru.garvatix.app.model.TicketEventType

class SyncCoordinator(
    private val dao: AppDao,
    private val dataSource: MailSyncDataSource
) {
    /**
     * An unforced call skips the pull when companies exist and the last sync is recent. For
     * example, a sync 30_000 ms ago gives 30_000 > 60_000 false, so the call returns synced=false
     * with no notifications.
     */
    fun syncIfNeeded(force: Boolean = false): SyncOutcome {
        val lastSync = dao.getSyncState()?.syncedAtEpochMillis
        val now = System.currentTimeMillis()
        val forcedRefreshNeeded = lastSync == null || now - lastSync > STALE_AFTER_MILLIS
        if (!force && dao.companyCount() > 0 && !forcedRefreshNeeded) return SyncOutcome(false, emptyList())
        // If another sync holds the lock, an unforced caller that already has stored data returns
        // at once. Any other caller waits interruptibly, then checks again, because the holder may
        // have filled the store in the meantime.
        if (!syncLock.tryLock()) {
            if (!force && dao.companyCount() > 0) return SyncOutcome(false, emptyList())
            syncLock.lockInterruptibly()
            try {
                if (!force && dao.companyCount() > 0) return SyncOutcome(false, emptyList())
                return performSync()
            } finally {
                syncLock.unlock()
            }
        }

        // Unlocking in finally releases the lock even when the pull or a DAO write throws.
        return try {
            performSync()
        } finally {
            syncLock.unlock()
        }
    }

    private fun performSync(): SyncOutcome {
        // Store state is captured before anything is written, so notifications and the keep rules
        // compare the new payload against what was stored.
        val hadPreviousState = dao.companyCount() > 0
        val previousEventIds = dao.getTicketEventIds().toSet()
        val previousRoutes = dao.getVisibleRoutes()
        // Route access is read only for the stored current user, and is empty when no user is
        // stored.
        val previousRouteAccess = dao.getCurrentUser()?.id?.let { dao.getRouteAccessForUser(it) } ?: emptyList()
        val result = dataSource.pullSnapshot()
        val previousTickets = dao.getTickets()
        // A payload with routes but no tickets keeps the stored tickets;
        // an empty route payload keeps the stored routes and route access.
        val keepPreviousTicketsForRecoveredRoutes =
            hadPreviousState &&
                previousTickets.isNotEmpty() &&
                result.payload.routes.isNotEmpty() &&
                result.payload.tickets.isEmpty()
        // Both keep flags require prior data, so the first sync stores the payload exactly as
        // received.
        val keepPreviousRoutesForEmptyRoutePayload =
            hadPreviousState &&
                previousRoutes.isNotEmpty() &&
                result.payload.routes.isEmpty()
        // When the store had no companies, no notifications are built, so an initial load does not
        // announce every existing event.
        val preparedNotifications =
            if (hadPreviousState) buildNotifications(result, previousEventIds) else emptyList()
        val commit = result.mobileCommit
        // With a mobile commit, the payload is written as received and neither keep flag is
        // applied. The commit supplies checkpoints, apiBase, generation and checkActive for the
        // same write.
        if (commit != null) {
            dao.applyMobileSync(
                companies = listOf(result.payload.company.toEntity()),
                users = result.payload.users.map { it.toEntity() },
                routes = result.payload.routes.map { it.toEntity() },
                accesses = result.payload.routeAccesses.map { it.toEntity() },
                session = AppSessionEntity(currentUserId = result.payload.currentUser.id),
                syncState = SyncStateEntity(
                    sourceName = result.sourceName,
                    syncedAtEpochMillis = result.syncedAtEpochMillis
                ),
                tickets = result.payload.tickets.map { it.toEntity() },
                events = result.payload.tickets.flatMap { ticket ->
                    ticket.events.mapIndexed { index, event ->
                        event.toEntity(ticket.id, index)
                    }
                },
                checkpoints = commit.checkpoints,
                apiBase = commit.apiBase,
                generation = commit.generation,
                checkActive = commit.checkActive
            )
            // afterCommit runs only after applyMobileSync returns. If the write throws, it is not
            // called.
            commit.afterCommit()
            return SyncOutcome(synced = true, notifications = preparedNotifications)
        }

        val company = listOf(result.payload.company.toEntity())
        val users = result.payload.users.map { it.toEntity() }
        val routes =
            if (keepPreviousRoutesForEmptyRoutePayload) previousRoutes
            else result.payload.routes.map { it.toEntity() }
        val routeAccess =
            if (keepPreviousRoutesForEmptyRoutePayload) previousRouteAccess
            else result.payload.routeAccesses.map { it.toEntity() }
        val session = AppSessionEntity(currentUserId = result.payload.currentUser.id)
        val syncState = SyncStateEntity(
            sourceName = result.sourceName,
            syncedAtEpochMillis = result.syncedAtEpochMillis
        )
        val tickets =
            if (keepPreviousTicketsForRecoveredRoutes) previousTickets
            else result.payload.tickets.map { it.toEntity() }
        // Kept tickets also keep their stored events, so the written events match the written
        // tickets.
        val ticketEvents =
            if (keepPreviousTicketsForRecoveredRoutes) dao.getTicketEvents()
            else {
                // Each event's index within its ticket's list goes to toEntity alongside the
                // ticket id.
                result.payload.tickets.flatMap { ticket ->
                    ticket.events.mapIndexed { index, event ->
                        event.toEntity(ticket.id, index)
                    }
                }
            }
        // Every table is passed in one call, including the tables whose rows were kept from the
        // store.
        dao.replaceAll(
            companies = company,
            users = users,
            routes = routes,
            accesses = routeAccess,
            session = session,
            syncState = syncState,
            tickets = tickets,
            events = ticketEvents
        )
        return SyncOutcome(synced = true, notifications = preparedNotifications)
    }

    private fun buildNotifications(
        result: SyncResult,
        previousEventIds: Set<String>
    ): List<SyncNotification> {
        // Events whose ids are already stored, or listed in silentNotificationIds, produce no
        // notification.
        return result.payload.tickets.flatMap { ticket ->
            ticket.events
                .filter { it.id !in previousEventIds && it.id !in result.silentNotificationIds }
                .map { event ->
                    val title =
                        when (event.type) {
                            TicketEventType.CREATED -> "Новая заявка ${ticket.number}"
                            else -> "Обновление по заявке ${ticket.number}"
                        }
                    val body =
                        when {
                            // The body is chosen in this order. A CREATED event with an address
                            // gives "address. description". Otherwise a non-blank event body is
                            // used, and failing that the address.
                            event.type == TicketEventType.CREATED && ticket.address.isNotBlank() -> "${ticket.address}. ${ticket.description}"
                            event.body.isNotBlank() -> event.body
                            else -> ticket.address
                        }
                    SyncNotification(
                        id = event.id,
                        ticketId = ticket.id,
                        ticketNumber = ticket.number,
                        eventType = event.type.name,
                        title = title,
                        body = body,
                        happenedAtEpochMillis = event.happenedAtEpochMillis
                    )
                }
        }.groupBy { it.ticketId }
            .values
            .mapNotNull { notifications ->
                notifications.maxWithOrNull(compareBy<SyncNotification> { it.happenedAtEpochMillis }.thenBy { it.id })
            }
            .sortedBy { it.happenedAtEpochMillis }
    }

    private companion object {
        const val STALE_AFTER_MILLIS = 60_000L
        /**
         * Living in the companion object, this single lock serializes syncs across every
         * SyncCoordinator instance.
         */
        val syncLock = ReentrantLock()
    }
}
