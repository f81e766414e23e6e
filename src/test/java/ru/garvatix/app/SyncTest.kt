/*
 * Exercises the repository's sync against ApiStub started with "--archive-page 2" and an
 * advertised Android version. The tests cover the first snapshot, deltas after the cursor, archive
 * paging, reuse of a stored session, a fresh bootstrap after a 401, and how MobileApiClient
 * reports errors. Each test calls repository.refresh in order and checks the snapshot it returns
 * and the app's local stores. The sync mode of each request is read back from the
 * "MobileSyncTraffic" log.
 */
package ru.garvatix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.sync.MailConnectionConfig
import ru.garvatix.app.data.sync.MobileApiClient
import ru.garvatix.app.data.sync.MobileApiException
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.model.TicketStatus

/** The mobile API sync: LocalAppRepository → SyncCoordinator → MobileApiSyncDataSource → MobileApiClient → stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val api = ApiStub("2006", "--archive-page", "2", "--android-version", "2.0.38")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Lazy, so the repository is created on first use inside the test body, after the rule has
     * started the server.
     */
    private val repository by lazy { LocalAppRepository.create(context) }

    /** Past the 2 s in which a sync reuses the live checkpoint just applied. */
    private fun later() = Thread.sleep(2_100)

    /**
     * Takes the word after "mode=" from each logged line. A line without it yields null and breaks
     * the list comparison.
     */
    private fun syncModes() = ShadowLog.getLogsForTag("MobileSyncTraffic").map { Regex("mode=(\\w+)").find(it.msg)?.groupValues?.get(1) }

    @Test fun firstSyncStoresRoutesTicketsProfileAndPolicy() {
        val snapshot = repository.refresh()
        assertEquals(listOf("101", "102"), snapshot.routes.map { it.id }.sorted())
        assertEquals(setOf("5001", "5002", "5006"), snapshot.tickets.map { it.id }.toSet())
        assertEquals("Пётр Смирнов", ProfileSettingsStore(context).load()?.fullName)
        assertEquals(true, ProfileSettingsStore(context).load()?.canSendUk)
        assertEquals("2.0.38", AppVersionNoticeStore(context).load()?.androidVersion)
        assertEquals(1, snapshot.routeCounters["101"]?.newCount)
        assertEquals(TicketStatus.IN_PROGRESS, snapshot.tickets.first { it.id == "5002" }.status)
        assertEquals("Анна Иванова принял заявку", snapshot.tickets.first { it.id == "5002" }.events.single().body)
        assertNotNull(snapshot.syncStatus)
    }

    @Test fun laterSyncTakesOnlyTheChangesAfterTheCursor() {
        repository.refresh()
        api.actAs("3101", "5001", "101", TicketActionType.TAKEN)
        later()
        val snapshot = repository.refresh()
        // The first refresh logs two snapshot requests and the second logs two delta requests, so
        // the later sync did not reload everything.
        assertEquals(listOf("snapshot", "snapshot", "delta", "delta"), syncModes())
        val taken = snapshot.tickets.first { it.id == "5001" }
        assertEquals(TicketStatus.IN_PROGRESS, taken.status)
        assertEquals("Анна Иванова", taken.ownerName)
        assertTrue(taken.events.any { it.body == "Анна Иванова принял заявку" })
    }

    @Test fun archivePagesLoadUntilTheServerHasNoMore() {
        repository.refresh()
        ArchiveSelectionStore(context).enable("101")
        repeat(2) { repository.loadArchivePage("101") }
        val state = repository.archiveState("101")
        // The first refresh plus two archive pages give 3 loaded out of 3 in total, and isComplete
        // shows the server has no more.
        assertEquals(3, state.loadedCount)
        assertEquals(3, state.totalCount)
        assertTrue(state.isComplete)
        // All three archived tickets are merged into the cache with status DONE.
        assertEquals(3, repository.loadCached()!!.tickets.count { it.status == TicketStatus.DONE })
    }

    @Test fun storedSessionIsReusedAndA401BootstrapsAgain() {
        repository.refresh()
        val first = MobileApiSessionStore(context).load()!!.token
        later()
        repository.refresh()
        // The same token shows that the second refresh reused the stored session rather than
        // bootstrapping again.
        assertEquals(first, MobileApiSessionStore(context).load()!!.token)
        api.stop()
        api.start() // the stand-in forgets its sessions: the stored token now gets 401
        later()
        repository.refresh()
        // A new token shows that the 401 led to a fresh bootstrap and that the new session was
        // stored.
        assertNotEquals(first, MobileApiSessionStore(context).load()!!.token)
    }

    @Test fun clientErrors() {
        // An unacceptable code is refused with status 401 and a readable message, yet the IMAP
        // fallback is still allowed.
        val refused = runCatching { MobileApiClient().bootstrap("не код", MailConnectionConfig.buildConfigDefault()) }
            .exceptionOrNull() as MobileApiException
        assertEquals(401, refused.statusCode)
        assertEquals("Код подключения не принят", refused.message)
        assertTrue(refused.allowsImapFallback)
        // a network failure becomes a MobileApiException that allows the fallback but has no status
        api.stop()
        // With the server stopped, the same call with a valid code fails at the network level.
        val offline = runCatching { MobileApiClient().bootstrap(api.codes.getValue("2006"), MailConnectionConfig.buildConfigDefault()) }
            .exceptionOrNull() as MobileApiException
        assertEquals(null, offline.statusCode)
        assertTrue(offline.allowsImapFallback)
        api.start()
    }
}
