/*
 * Builds app snapshots from the local Room data and triggers network syncs that refill that data
 * before reading it back. Each refresh variant funnels into one private method that builds a fresh
 * SyncCoordinator and MobileApiSyncDataSource from the current connection and profile settings,
 * runs the sync, waits for a company row and then reads every table into an AppSnapshot. Profile
 * and connection settings are laid over the stored rows at read time, so the database keeps the
 * synced values while the snapshot shows the local overrides. A snapshot can only be read once a
 * company row exists; otherwise the read throws or, in loadCached, yields null.
 */
package ru.garvatix.app.data.local

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.Callable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import ru.garvatix.app.data.AppRepository
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.sync.MobileApiSyncDataSource
import ru.garvatix.app.data.sync.SyncCoordinator
import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.data.sync.displayDescription
import ru.garvatix.app.data.sync.displayTitle
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.RouteCounters
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.TicketStatus

/**
 * The constructor is private, so instances come only from create in the companion object.
 */
class LocalAppRepository private constructor(
    private val context: Context,
    private val dao: AppDao,
    private val connectionSettingsStore: ConnectionSettingsStore,
    private val profileSettingsStore: ProfileSettingsStore,
    private val transportModeStore: TransportModeStore
) : AppRepository {
    override fun load(): AppSnapshot {
        return load(false)
    }

    /**
     * With forceSync false, no network work happens and this is a pure cache read that throws when
     * nothing has been synced yet.
     */
    fun load(forceSync: Boolean): AppSnapshot {
        if (forceSync) {
            refresh(force = true)
        }
        return loadCached()
            ?: error("Company not found in local database")
    }

    /**
     * Counts only the company table, so routes or tickets without a company row still report
     * false.
     */
    fun hasCachedSnapshot(): Boolean = dao.companyCount() > 0

    /**
     * A company count of zero means nothing has been synced yet, so null is returned instead of
     * throwing. One transaction, so a clear running beside it (reindex) can't empty the tables
     * between the count and the reads.
     */
    fun loadCached(): AppSnapshot? = AppDatabase.getInstance(context).runInTransaction(Callable {
        if (dao.companyCount() <= 0) {
            return@Callable null
        }
        readPersistedSnapshot()
    })

    /**
     * A full sync: no route filter or priority, with archives synced and access resolved.
     */
    fun refresh(force: Boolean = true): AppSnapshot {
        return refreshSnapshotWithOptions(
            force = force,
            prioritizedRouteIds = emptySet(),
            routeFilterId = null,
            syncArchives = true,
            resolveAccessSync = true
        )
    }

    /**
     * Always forces the sync. The one route is both prioritized and used as the filter, so the
     * data source can limit its work to it.
     */
    fun refreshRoute(
        routeId: String,
        syncArchives: Boolean,
        resolveAccessSync: Boolean = false
    ): AppSnapshot {
        return refreshSnapshotWithOptions(
            force = true,
            prioritizedRouteIds = setOf(routeId),
            routeFilterId = routeId,
            syncArchives = syncArchives,
            resolveAccessSync = resolveAccessSync
        )
    }

    /**
     * Like refreshRoute with archives on, but it also passes the route as archivePageRouteId and
     * never resolves access.
     */
    fun loadArchivePage(routeId: String): AppSnapshot {
        return refreshSnapshotWithOptions(
            force = true,
            prioritizedRouteIds = setOf(routeId),
            routeFilterId = routeId,
            syncArchives = true,
            resolveAccessSync = false,
            archivePageRouteId = routeId
        )
    }

    private fun refreshSnapshotWithOptions(
        force: Boolean,
        prioritizedRouteIds: Set<String>,
        routeFilterId: String?,
        syncArchives: Boolean,
        resolveAccessSync: Boolean,
        archivePageRouteId: String? = null
    ): AppSnapshot {
        val profileSettings = profileSettingsStore.load()
        // A new coordinator and data source are built on every call, so a change to the connection
        // or profile settings takes effect on the next refresh without recreating the repository.
        val coordinator = SyncCoordinator(
            dao = dao,
            dataSource = MobileApiSyncDataSource(
                context = context,
                dao = dao,
                connection = connectionSettingsStore.load(),
                currentProfile = profileSettings,
                prioritizedRouteIds = prioritizedRouteIds,
                routeFilterId = routeFilterId,
                syncArchives = syncArchives,
                archivePageRouteId = archivePageRouteId
            )
        )
        coordinator.syncIfNeeded(force = force)
        // Wait briefly for the company to appear before forcing another sync.
        var waited = 0
        // Polls up to 20 times at 150 ms, so the calling thread may block for up to 3 seconds
        // before the second, forced sync.
        while (dao.companyCount() <= 0 && waited < 20) {
            SystemClock.sleep(150)
            waited += 1
        }
        if (dao.companyCount() <= 0) {
            coordinator.syncIfNeeded(force = true)
        }
        // Throws if the company or current user is still missing after the second sync.
        return readPersistedSnapshot()
    }

    fun clearCache() {
        dao.clearAllData()
    }

    fun archiveState(routeId: String): ArchiveLoadState {
        val legacy = ArchiveSelectionStore(context).load(routeId)
        // The checkpoint lookup needs the user id, the session's API base and the route id;
        // without any of them the legacy selection is returned as it is.
        val profile = profileSettingsStore.load() ?: return legacy
        val userId = profile.userId ?: return legacy
        // The API base is the checkpoint's key exactly as the sync saved it; any missing piece
        // falls back to the locally stored selection.
        val apiBase = MobileApiSessionStore(context).load()?.apiBase ?: return legacy
        val checkpoint = dao.getMobileCheckpoint(
            userId = userId,
            apiBase = apiBase,
            routeId = routeId
        ) ?: return legacy
        // Only the counts and the completion flag come from the checkpoint. isHydrating is always
        // reported false here, whatever the legacy value was.
        return legacy.copy(
            loadedCount = checkpoint.archiveLoaded,
            totalCount = checkpoint.archiveTotal,
            isHydrating = false,
            paginationComplete = checkpoint.archiveComplete
        )
    }

    fun clearRouteTickets(routeId: String) {
        dao.clearRouteTickets(routeId)
    }

    /** Clears the cache and syncs again; the cached snapshot wins, the freshly loaded one is the fallback. */
    fun reindex(): AppSnapshot {
        clearCache()
        val loaded = refresh(force = true)
        return loadCached() ?: loaded
    }

    /** Загружает последний локальный снимок. */
    fun loadCachedSnapshot(): AppSnapshot? {
        return loadCached()
    }

    /**
     * The delay is skipped for zero or negative values. syncTimeout is in milliseconds and bounds
     * the full forced refresh.
     */
    suspend fun initialLoad(
        initialRefreshDelayMillis: Long,
        syncTimeout: Long,
    ): AppSnapshot {
        if (initialRefreshDelayMillis > 0L) {
            delay(initialRefreshDelayMillis)
        }
        return withTimeout(syncTimeout) {
            refresh(force = true)
        }
    }

    /**
     * Refreshes this route only, by id; archives sync only when syncArchives is true.
     */
    fun syncRoute(route: RouteSummary, syncArchives: Boolean): AppSnapshot =
        refreshRoute(route.id, syncArchives, false)

    /**
     * Callback form of refresh(true), for callers expecting a snapshot supplier.
     */
    fun syncNow(): AppSnapshot = refresh(true)

    /**
     * Only the ticket's routeId is used, so this refreshes that whole route, without resolving
     * access.
     */
    fun syncTicket(latestTicket: TicketSummary, shouldSyncArchives: Boolean): AppSnapshot = refreshRoute(
        routeId = latestTicket.routeId,
        syncArchives = shouldSyncArchives,
        resolveAccessSync = false,
    )

    /**
     * Removes the stored tickets of each route and starts no sync itself.
     */
    fun dropArchives(routes: List<RouteSummary>) {
        // The caller refreshes after every route is cleared, even when there are no routes.
        routes.forEach { route ->
            clearRouteTickets(route.id)
        }
    }

    /**
     * Reads each table separately and throws if the company or current user row is missing.
     * loadCached wraps it in a transaction; the refresh path calls it directly after syncing.
     */
    private fun readPersistedSnapshot(): AppSnapshot {
        val persistedCompany = dao.getCompany()?.toDomain()
            ?: error("Company not found in local database")
        val persistedUser = dao.getCurrentUser()?.toDomain()
            ?: error("Current user not found in local database")
        val profile = profileSettingsStore.load()
        // The profile replaces only the company name; the id and other fields stay as stored.
        val activeCompany = profile?.let {
            persistedCompany.copy(name = it.companyName)
        } ?: persistedCompany
        // companyId is taken from activeCompany, which keeps the stored company id, so it only
        // changes when the stored user had a different companyId.
        val currentUser = profile?.let {
            persistedUser.copy(
                fullName = it.fullName,
                role = it.role,
                companyId = activeCompany.id,
                initials = it.initials
            )
        } ?: persistedUser
        // Route configs from the connection settings are keyed by routeId and override the
        // matching visible routes below.
        val routeConfigs = connectionSettingsStore.load().routes.associateBy { it.routeId }
        val accessibleRoutes = dao.getRouteAccessForUser(persistedUser.id)
            .associateBy { it.routeId }
        val routes = dao.getVisibleRoutes()
            .map { persistedRoute ->
                val routeConfig = routeConfigs[persistedRoute.id]
                val access = accessibleRoutes[persistedRoute.id]
                // Falls back to MEMBER when the user has no access row for the route or its role
                // does not map to an AccessRole.
                val role = access?.role?.toAccessRole()
                    ?: AccessRole.MEMBER
                val domainRoute = persistedRoute.toDomain(accessRole = role)
                if (routeConfig == null) {
                    domainRoute
                } else {
                    // Blank config values keep the stored companyId and title, but the description
                    // is always replaced by the config's, even when that is blank.
                    domainRoute.copy(
                        companyId = routeConfig.companyName.ifBlank { domainRoute.companyId },
                        title = routeConfig.displayTitle().ifBlank { domainRoute.title },
                        description = routeConfig.displayDescription()
                    )
                }
            }
        // Events are ordered by sortOrder within each ticket. A ticket without events gets an
        // empty list.
        val eventsByTicket = dao.getTicketEvents()
            .groupBy { it.ticketId }
            .mapValues { (_, items) -> items.sortedBy { it.sortOrder }.map { it.toDomain() } }
        val tickets = dao.getTickets()
            .map { entity -> entity.toDomain(eventsByTicket[entity.id].orEmpty()) }
        // Counters cover visible routes only; tickets on other routes still appear in tickets but
        // are not counted. For tickets NEW, NEW, DONE on one route the result is newCount 2,
        // inProgressCount 0, doneCount 1; other statuses are not counted.
        val routeCounters = routes.associate { route ->
            val routeTickets = tickets.filter { it.routeId == route.id }
            route.id to RouteCounters(
                newCount = routeTickets.count { it.status == TicketStatus.NEW },
                inProgressCount = routeTickets.count { it.status == TicketStatus.IN_PROGRESS },
                doneCount = routeTickets.count { it.status == TicketStatus.DONE }
            )
        }
        // syncStatus stays null until a sync state row exists.
        val syncStatus = dao.getSyncState()?.let {
            SyncStatus(
                sourceName = it.sourceName,
                syncedAtEpochMillis = it.syncedAtEpochMillis
            )
        }

        return AppSnapshot(
            company = activeCompany,
            currentUser = currentUser,
            routes = routes,
            routeCounters = routeCounters,
            tickets = tickets,
            syncStatus = syncStatus
        )
    }

    companion object {
        /**
         * Keeps the application context, so the repository does not hold on to a short-lived
         * caller context. The database comes from the shared AppDatabase instance that loadCached
         * also uses.
         */
        fun create(context: Context): LocalAppRepository {
            val appContext = context.applicationContext
            val database = AppDatabase.getInstance(context)
            return LocalAppRepository(
                context = appContext,
                dao = database.appDao(),
                connectionSettingsStore = ConnectionSettingsStore(context),
                profileSettingsStore = ProfileSettingsStore(context),
                transportModeStore = TransportModeStore(context)
            )
        }
    }
}
