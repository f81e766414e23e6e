/*
 * Checks the local cache without network. writePayload pushes a fixed SyncPayload through
 * SyncCoordinator, using an inline MailSyncDataSource, and the tests read it back through
 * LocalAppRepository to check ordering, counters and clearing. The migration test writes an old
 * version 5 schema by hand with raw SQLite, then opens it through AppDatabase so the migrations
 * run on it. resetAppDatabase runs before and after each test, so no test reuses another's open
 * database.
 */
package ru.garvatix.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garvatix.app.data.local.AppDatabase
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.sync.MailSyncDataSource
import ru.garvatix.app.data.sync.SyncCoordinator
import ru.garvatix.app.data.sync.SyncPayload
import ru.garvatix.app.data.sync.SyncResult
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRole
import ru.garvatix.app.model.UserRouteAccess

/** The local cache: Room database, migrations and LocalAppRepository, with no network. */
@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before @After fun freshDatabase() = resetAppDatabase()

    /**
     * Every field except the id, route, status and events is fixed, so each test varies only what
     * it checks.
     */
    private fun ticket(id: String, route: String, status: TicketStatus, vararg events: TicketEvent) =
        TicketSummary(id, "N$id", "Адрес $id", "Описание", "01.12.2026 10:00", null, null, status, route, events.toList())

    /**
     * The id also forms the last digit of the minute, so event "1" is 10:01 and event "2" is
     * 10:02.
     */
    private fun event(id: String, body: String) = TicketEvent(id, TicketEventType.COMMENT, body, "01.12.2026 10:0$id", body)

    private fun writePayload() {
        val user = AppUser("u1", "Иван Петров", UserRole.USER, "c1", "ИП")
        // The payload lists the electricians' route first. The test at 369 expects the plumbers'
        // route first on read-back, which fits title order, since "С" sorts before "Э".
        val routes = listOf(RouteSummary("r1", "c1", "Электрики", "", AccessRole.MEMBER), RouteSummary("r2", "c1", "Сантехники", "", AccessRole.SUPERVISOR))
        // Route r1 gets one ticket of each status, so its counters should read 1, 1, 1. Route r2
        // gets a single NEW ticket.
        val tickets = listOf(
            ticket("1", "r1", TicketStatus.NEW, event("2", "второе"), event("1", "первое")),
            ticket("2", "r1", TicketStatus.IN_PROGRESS),
            ticket("3", "r1", TicketStatus.DONE),
            ticket("4", "r2", TicketStatus.NEW),
        )
        // The access rows copy each route's role, which is why r2 reads back as SUPERVISOR.
        val payload = SyncPayload(Company("c1", "ЕАДС"), user, listOf(user), routes,
            routes.map { UserRouteAccess("u1", it.id, it.accessRole) }, tickets)
        val source = object : MailSyncDataSource {
            // The source name returned here is what the snapshot's syncStatus must report.
            override fun pullSnapshot() = SyncResult(payload, 1_700_000_000_000L, "test-source")
        }
        SyncCoordinator(AppDatabase.getInstance(context).appDao(), source).syncIfNeeded(force = true)
    }

    @Test fun aSyncPayloadReadsBackAsTheAppSnapshot() {
        writePayload()
        // The !! fails the test if the sync left nothing cached.
        val snapshot = LocalAppRepository.create(context).loadCached()!!
        assertEquals("ЕАДС", snapshot.company.name)
        assertEquals("Иван Петров", snapshot.currentUser.fullName)
        assertEquals(listOf("Сантехники", "Электрики"), snapshot.routes.map { it.title })
        assertEquals(AccessRole.SUPERVISOR, snapshot.routes.first { it.id == "r2" }.accessRole)
        val counters = snapshot.routeCounters.getValue("r1")
        assertEquals(listOf(1, 1, 1), listOf(counters.newCount, counters.inProgressCount, counters.doneCount))
        assertEquals(1, snapshot.routeCounters.getValue("r2").newCount)
        assertEquals(listOf("второе", "первое"), snapshot.tickets.first { it.id == "1" }.events.map { it.body })
        assertEquals("test-source", snapshot.syncStatus?.sourceName)
    }

    @Test fun clearingARouteAndTheWholeCache() {
        writePayload()
        val repository = LocalAppRepository.create(context)
        // Clearing r1 removes tickets 1 to 3 and leaves only ticket 4, from r2.
        repository.clearRouteTickets("r1")
        assertEquals(listOf("4"), repository.loadCached()!!.tickets.map { it.id })
        repository.clearCache()
        // After a full clear, loadCached returns null rather than an empty snapshot.
        assertNull(repository.loadCached())
    }

    @Test fun aVersion5DatabaseOpensThroughTheMigrationsWithItsTickets() {
        // The test expects AppDatabase to open a file by this name, so it creates the parent
        // directory before writing the old schema.
        val file = context.getDatabasePath("eads-app.db").apply { parentFile!!.mkdirs() }
        // The tables use the old layout: tickets have a single owner column and no ownerUserId or
        // callRecordingsJson.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE companies (id TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE users (id TEXT NOT NULL, fullName TEXT NOT NULL, role TEXT NOT NULL, companyId TEXT NOT NULL, initials TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE routes (id TEXT NOT NULL, companyId TEXT NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE user_route_access (userId TEXT NOT NULL, routeId TEXT NOT NULL, role TEXT NOT NULL, PRIMARY KEY(userId, routeId))",
                "CREATE TABLE tickets (id TEXT NOT NULL, number TEXT NOT NULL, address TEXT NOT NULL, description TEXT NOT NULL, createdAt TEXT NOT NULL, owner TEXT, status TEXT NOT NULL, routeId TEXT NOT NULL, PRIMARY KEY(id))",
                "CREATE INDEX index_tickets_routeId ON tickets(routeId)",
                "CREATE TABLE ticket_events (id TEXT NOT NULL, ticketId TEXT NOT NULL, type TEXT NOT NULL, title TEXT NOT NULL, timestamp TEXT NOT NULL, body TEXT NOT NULL, attachmentPath TEXT, sortOrder INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE sync_state (id INTEGER NOT NULL, sourceName TEXT NOT NULL, syncedAtEpochMillis INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE session (id INTEGER NOT NULL, currentUserId TEXT NOT NULL, PRIMARY KEY(id))",
                "INSERT INTO tickets VALUES ('7', '224001', 'ул. Мира, 1', 'Нет света', '01.11.2026 09:00', 'Анна', 'IN_PROGRESS', 'r1')",
                "INSERT INTO ticket_events VALUES ('e1', '7', 'TAKEN', 'Принял', '01.11.2026 09:05', 'Анна принял заявку', NULL, 0)",
            ).forEach(db::execSQL)
            // Setting the SQLite user_version to 5 makes Room treat the file as version 5 and run
            // its migrations from there.
            db.version = 5
        }
        val dao = AppDatabase.getInstance(context).appDao()
        // Ticket 7 must come through the migrations as the only row.
        val ticket = dao.getTickets().single()
        // The old owner value ends up in ownerName, ownerUserId stays null and callRecordingsJson
        // is filled with an empty JSON array.
        assertEquals("Анна", ticket.ownerName)
        assertNull(ticket.ownerUserId)
        assertEquals("[]", ticket.callRecordingsJson)
        assertEquals(listOf("Анна принял заявку"), dao.getTicketEvents().map { it.body })
    }
}
