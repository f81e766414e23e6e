/*
 * Room DAO over the local cache, offering single-row lookups, whole-table reads, REPLACE inserts
 * and deletes, combined into four transactions. replaceAll rewrites the cache by clearing
 * everything, while applyMobileSync diffs tickets and events against what is stored. clearAllData
 * and clearRouteTickets bump the cache_generation row, and applyMobileSync refuses to write when
 * its generation no longer matches, so a sync that started before a clear cannot restore the
 * cleared rows.
 */
package ru.garvatix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface AppDao {
    @Query("SELECT * FROM companies LIMIT 1")
    fun getCompany(): CompanyEntity?

    @Query("SELECT COUNT(*) FROM companies")
    fun companyCount(): Int

    /**
     * Resolves the user through the session row with id 1, and returns null if that row is missing
     * or names a user not in users.
     */
    @Query("SELECT * FROM users WHERE id = (SELECT currentUserId FROM session WHERE id = 1) LIMIT 1")
    fun getCurrentUser(): UserEntity?

    @Query("SELECT * FROM routes ORDER BY title ASC")
    fun getVisibleRoutes(): List<RouteEntity>

    @Query("SELECT * FROM user_route_access WHERE userId = :userId")
    fun getRouteAccessForUser(userId: String): List<UserRouteAccessEntity>

    @Query("SELECT * FROM tickets")
    fun getTickets(): List<TicketEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTickets(items: List<TicketEntity>)

    /**
     * Same REPLACE insert as insertTickets: a ticket with an existing id overwrites the stored
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertTickets(items: List<TicketEntity>)

    @Query("SELECT * FROM ticket_events")
    fun getTicketEvents(): List<TicketEventEntity>

    @Query("SELECT id FROM ticket_events")
    fun getTicketEventIds(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTicketEvents(items: List<TicketEventEntity>)

    @Query("SELECT * FROM sync_state WHERE id = 1 LIMIT 1")
    fun getSyncState(): SyncStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCompanies(items: List<CompanyEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUsers(items: List<UserEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoutes(items: List<RouteEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRouteAccess(items: List<UserRouteAccessEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSession(item: AppSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSyncState(item: SyncStateEntity)

    /**
     * Null while the cache_generation row does not exist; every caller here treats that as 0.
     */
    @Query("SELECT generation FROM cache_generation WHERE id = 1")
    fun cacheGeneration(): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setCacheGeneration(value: CacheGenerationEntity)

    @Query("""
        SELECT * FROM mobile_sync_checkpoint
        WHERE userId = :userId AND apiBase = :apiBase AND routeId = :routeId LIMIT 1
    """)
    fun getMobileCheckpoint(userId: String, apiBase: String, routeId: String): MobileSyncCheckpointEntity?

    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM mobile_sync_checkpoint
            WHERE userId != :userId OR apiBase != :apiBase
        )
    """)
    /**
     * True when any checkpoint row belongs to a different user or a different apiBase than the
     * given pair.
     */
    fun hasOtherMobileScope(userId: String, apiBase: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveMobileCheckpoints(items: List<MobileSyncCheckpointEntity>)

    @Query("""
        DELETE FROM mobile_sync_checkpoint
        WHERE userId = :userId AND apiBase = :apiBase
          AND routeId NOT IN (:routeIds)
    """)
    /**
     * Keeps only the rows of this user and apiBase whose routeId is in routeIds and leaves other
     * scopes untouched; an empty routeIds list removes every row of the scope.
     */
    fun pruneMobileCheckpoints(userId: String, apiBase: String, routeIds: List<String>)

    @Query("DELETE FROM mobile_sync_checkpoint")
    fun clearMobileCheckpoints()

    @Query("DELETE FROM mobile_sync_checkpoint WHERE routeId = :routeId")
    fun clearMobileCheckpointForRoute(routeId: String)

    @Query("DELETE FROM tickets")
    fun clearTickets()

    @Query("DELETE FROM tickets WHERE routeId = :routeId")
    fun clearTicketsForRoute(routeId: String)

    @Query("DELETE FROM ticket_events")
    fun clearTicketEvents()

    @Query("DELETE FROM ticket_events WHERE ticketId = :id")
    fun deleteEventsForTicket(id: String)

    @Query("DELETE FROM tickets WHERE id = :id")
    fun deleteTicket(id: String)

    /**
     * Finds the events through the tickets table, so it must run while the route's tickets still
     * exist.
     */
    @Query("DELETE FROM ticket_events WHERE ticketId IN (SELECT id FROM tickets WHERE routeId = :routeId)")
    fun clearTicketEventsForRoute(routeId: String)

    @Query("DELETE FROM routes")
    fun clearRoutes()

    @Query("DELETE FROM users")
    fun clearUsers()

    @Query("DELETE FROM companies")
    fun clearCompanies()

    @Query("DELETE FROM user_route_access")
    fun clearRouteAccess()

    @Query("DELETE FROM session")
    fun clearSession()

    @Query("DELETE FROM sync_state")
    fun clearSyncState()

    /**
     * Deletes in child-to-parent order and then inserts parents first. Session and sync state are
     * not deleted: REPLACE on the same key overwrites them. The cache generation is left
     * unchanged.
     */
    @Transaction
    fun replaceAll(companies: List<CompanyEntity>, users: List<UserEntity>, routes: List<RouteEntity>, accesses: List<UserRouteAccessEntity>, session: AppSessionEntity, syncState: SyncStateEntity, tickets: List<TicketEntity>, events: List<TicketEventEntity>) {
        clearMobileCheckpoints()
        clearTicketEvents()
        clearTickets()
        clearRouteAccess()
        clearRoutes()
        clearUsers()
        clearCompanies()
        insertCompanies(companies)
        insertUsers(users)
        insertRoutes(routes)
        insertRouteAccess(accesses)
        insertSession(session)
        insertSyncState(syncState)
        insertTickets(tickets)
        insertTicketEvents(events)
    }

    @Transaction
    fun applyMobileSync(
        companies: List<CompanyEntity>,
        users: List<UserEntity>,
        routes: List<RouteEntity>,
        accesses: List<UserRouteAccessEntity>,
        session: AppSessionEntity,
        syncState: SyncStateEntity,
        tickets: List<TicketEntity>,
        events: List<TicketEventEntity>,
        checkpoints: List<MobileSyncCheckpointEntity>,
        apiBase: String,
        generation: Long,
        checkActive: () -> Unit
    ) {
        // checkActive runs here and again before the checkpoint writes; if it throws, the
        // transaction rolls back everything written so far.
        checkActive()
        // Example: the caller read generation 3, then clearRouteTickets raised it to 4, so passing
        // 3 here throws IllegalStateException before any write.
        check((cacheGeneration() ?: 0L) == generation) {
            "Sync cache was cleared"
        }
        val incomingTickets = tickets.associateBy { it.id }
        val currentTickets = getTickets().associateBy { it.id }
        val currentEvents = getTicketEvents().groupBy { it.ticketId }
        val incomingEvents = events.groupBy { it.ticketId }
        // Stored tickets whose id is missing from the incoming list are deleted. Only incoming
        // tickets that differ from the stored row by data class equality are written, so unchanged
        // tickets cause no write.
        currentTickets.keys.filterNot { it in incomingTickets }.forEach(::deleteTicket)
        upsertTickets(tickets.filter { currentTickets[it.id] != it })
        tickets.forEach { next ->
            val newEvents = incomingEvents[next.id].orEmpty()
            val oldEvents = currentEvents[next.id].orEmpty()
            // Events are replaced per ticket only when the lists differ. List equality is
            // order-sensitive and getTicketEvents has no ORDER BY, so the same events in another
            // order also cause a rewrite.
            if (oldEvents != newEvents) {
                deleteEventsForTicket(next.id)
                insertTicketEvents(newEvents)
            }
        }
        // Reference tables are not diffed; they are cleared and refilled from the incoming lists.
        clearRouteAccess()
        clearRoutes()
        clearUsers()
        clearCompanies()
        insertCompanies(companies)
        insertUsers(users)
        insertRoutes(routes)
        insertRouteAccess(accesses)
        insertSession(session)
        insertSyncState(syncState)
        checkActive()
        // In the current user's scope, checkpoints for routes absent from this sync are pruned
        // before the new ones are saved.
        pruneMobileCheckpoints(session.currentUserId, apiBase, routes.map(RouteEntity::id))
        saveMobileCheckpoints(checkpoints)
    }

    @Transaction
    fun clearAllData() {
        // Bumps the generation first (for example, null or 0 becomes 1), so any applyMobileSync
        // still holding the old value fails its check.
        setCacheGeneration(CacheGenerationEntity(generation = (cacheGeneration() ?: 0L) + 1L))
        clearMobileCheckpoints()
        clearTicketEvents()
        clearTickets()
        clearRouteAccess()
        clearRoutes()
        clearUsers()
        clearCompanies()
        clearSyncState()
        clearSession()
    }

    @Transaction
    fun clearRouteTickets(routeId: String) {
        // Same generation bump as clearAllData, limited to one route's checkpoints, events and
        // tickets.
        setCacheGeneration(CacheGenerationEntity(generation = (cacheGeneration() ?: 0L) + 1L))
        clearMobileCheckpointForRoute(routeId)
        clearTicketEventsForRoute(routeId)
        clearTicketsForRoute(routeId)
    }
}
