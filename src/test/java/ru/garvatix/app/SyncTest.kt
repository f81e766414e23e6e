package ru.garvatix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.model.TicketStatus

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val api = ApiStub()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun firstSyncStoresRoutesTicketsAndProfile() {
        api.signIn(context, "2006")
        val snapshot = LocalAppRepository.create(context).refresh()
        assertEquals(listOf("101", "102"), snapshot.routes.map { it.id }.sorted())
        assertEquals(setOf("5001", "5002", "5006"), snapshot.tickets.map { it.id }.toSet())
        assertEquals("Пётр Смирнов", ProfileSettingsStore(context).load()?.fullName)
        assertEquals(1, snapshot.routeCounters["101"]?.newCount)
        assertEquals(TicketStatus.IN_PROGRESS, snapshot.tickets.first { it.id == "5002" }.status)
        assertNotNull(snapshot.syncStatus)
    }
}
