/*
 * Drives the notification path end to end under Robolectric. Another account acts on a ticket,
 * WorkManager's test driver runs the unique sync work, and the test then reads what was posted
 * from the shadow NotificationManager and from the in-app feed. Further tests cover the tap
 * intent, the feed screen, the duty switch's foreground service, a push message and
 * NotificationHelper's filtering rules. Each test first fills the local cache through
 * newEventBySomeoneElse or a refresh, so a later sync has a change to report.
 */
package ru.garvatix.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.NotificationSettingsStore
import ru.garvatix.app.data.local.RouteSyncHintStore
import ru.garvatix.app.data.sync.SyncNotification
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.notifications.NotificationFeedStore
import ru.garvatix.app.notifications.NotificationHelper
import ru.garvatix.app.push.EadsMessagingService
import ru.garvatix.app.sync.MailSyncForegroundService
import ru.garvatix.app.sync.SyncWorkScheduler

/** Background sync (WorkManager), system notifications and the feed, push. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class NotificationsTest {
    private val api = ApiStub("2006")
    private val compose = createEmptyComposeRule()
    /**
     * RuleChain puts api outside compose, so the server is running before any activity is launched
     * and is stopped only after the Compose rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is a getter, not a stored list: each read queries the shadow NotificationManager again,
     * so a count taken after later work also sees anything posted since.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** Runs the unique work as WorkManager would once its constraints (and delays) are met. */
    private fun runWork(name: String): WorkInfo {
        val workManager = WorkManager.getInstance(context)
        // last() takes the most recent WorkInfo under the unique name and throws if nothing was
        // enqueued, so callers must enqueue before calling this.
        val id = workManager.getWorkInfosForUniqueWork(name).get().last().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
            setAllConstraintsMet(id)
            // Each delay call is wrapped so that the one that does not fit this kind of work
            // (one-time or periodic) cannot fail the test.
            runCatching { setInitialDelayMet(id) }
            runCatching { setPeriodDelayMet(id) }
        }
        // The state is read back only after the driver calls, and tests compare it with SUCCEEDED.
        return workManager.getWorkInfoById(id).get()!!
    }

    private fun newEventBySomeoneElse() {
        LocalAppRepository.create(context).refresh() // the device already holds the tickets
        // ApiStub records a TAKEN action by account "3101" on ticket "5001" in route "101" after
        // the device's refresh, so the next sync has a new event to notify about.
        api.actAs("3101", "5001", "101", TicketActionType.TAKEN)
        // Waits past the 2 s window in which a sync reuses the checkpoint just applied, so the
        // next sync really fetches the change.
        Thread.sleep(2_100)
    }

    @Test fun backgroundSyncPostsANotificationOnceAndFillsTheFeed() {
        newEventBySomeoneElse()
        SyncWorkScheduler.enqueueImmediate(context)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("eads-immediate-mail-sync").state)
        // single() fails if the immediate sync posted no notification or more than one.
        val posted = notifications.single()
        assertEquals("Обновление по заявке 224312", posted.extras.getString("android.title"))
        assertEquals("Обновление по заявке 224312", NotificationFeedStore(context).items.value.single().title)
        // the periodic job finds nothing new: nothing more is posted
        SyncWorkScheduler.schedule(context)
        // The result is ignored; only the notification count after this run matters.
        runWork("eads-periodic-mail-sync")
        assertEquals(1, notifications.size)
    }

    @Test fun tappingTheNotificationOpensTheTicket() {
        newEventBySomeoneElse()
        SyncWorkScheduler.enqueueImmediate(context)
        runWork("eads-immediate-mail-sync")
        // The saved Intent inside the content PendingIntent is what the system would start on a
        // tap. Launching MainActivity with it must reach the ticket's address text.
        val tapped = shadowOf(notifications.single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tapped).use {
            compose.waitUntil(30_000) { compose.onAllNodesWithText("ул. Ленина, 12").fetchSemanticsNodes().isNotEmpty() }
        }
        // Opening through the notification must also mark every feed item read, which shows as a
        // nonzero readAtEpochMillis.
        assertTrue(NotificationFeedStore(context).items.value.all { it.readAtEpochMillis > 0 })
    }

    @Test fun theNotificationsScreenListsMarksReadAndOpens() {
        newEventBySomeoneElse()
        SyncWorkScheduler.enqueueImmediate(context)
        runWork("eads-immediate-mail-sync")
        ActivityScenario.launch(MainActivity::class.java).use {
            // The screen must first show an unread count of 1 for the single synced event.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Новых: 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Уведомления", substring = true).performClick()
            compose.onNodeWithText("Обновление по заявке 224312").assertExists()
            compose.onNodeWithText("Прочитать все").performClick()
            // The store is polled rather than checked once, because the write may land after the
            // click returns.
            compose.waitUntil(10_000) { NotificationFeedStore(context).items.value.all { it.readAtEpochMillis > 0 } }
            compose.onNodeWithText("Обновление по заявке 224312").performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("ул. Ленина, 12").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun dutyRunsTheForegroundSyncServiceLoop() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Не на дежурстве").fetchSemanticsNodes().isNotEmpty() }
            // onNode expects exactly one toggleable node on this screen and clicks it as the duty
            // switch. It fails if there are several.
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("На дежурстве").fetchSemanticsNodes().isNotEmpty() }
            // Pops the Intent the app used to start the service. It is reused below, so the
            // service is built with the same extras.
            val started = shadowOf(context as android.app.Application).nextStartedService
            assertEquals(MailSyncForegroundService::class.java.name, started.component?.className)
            newEventBySomeoneElse()
            // Robolectric does not run services on its own, so the service is created from the
            // captured Intent and given one onStartCommand. Its loop must then post the
            // notification for the event made just before.
            val service = Robolectric.buildService(MailSyncForegroundService::class.java, started).create().startCommand(0, 1).get()
            compose.waitUntil(30_000) { notifications.any { it.extras.getString("android.title") == "Обновление по заявке 224312" } }
            service.onDestroy()
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Не на дежурстве").fetchSemanticsNodes().isNotEmpty() }
            // Switching duty off must request a stop of the same service class. nextStoppedService
            // is null if no stop was requested, and the assertion then fails.
            assertEquals(MailSyncForegroundService::class.java.name, shadowOf(context as android.app.Application).nextStoppedService?.component?.className)
        }
    }

    @Test fun aPushForARouteTriggersAQuickSyncOfIt() {
        newEventBySomeoneElse()
        // The service is only created, never started. onMessageReceived is called directly with a
        // data-only message that names route "101".
        Robolectric.buildService(EadsMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").addData("route_id", "101").build())
        // The push must have stored the route as a hint that loadRecent(60_000) still returns.
        assertEquals("101", RouteSyncHintStore(context).loadRecent(60_000))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("eads-immediate-mail-sync").get().single()
        // The push only enqueues the quick sync. Running it afterwards is what brings the new
        // owner into the cache.
        assertTrue(WorkInfo.State.ENQUEUED == work.state)
        runWork("eads-immediate-mail-sync")
        assertEquals("Анна Иванова", LocalAppRepository.create(context).loadCached()!!.tickets.first { it.id == "5001" }.ownerName)
    }

    @Test fun notificationRules() {
        LocalAppRepository.create(context).refresh()
        // Events built here differ only by id and type, so repeating id "a" sends exactly the same
        // event twice.
        fun event(id: String, type: String) = SyncNotification(id, "5001", "224312", type, "T $id", "B", 1_000L)
        val helper = NotificationHelper(context)
        helper.show(listOf(event("a", "COMMENT")))
        helper.show(listOf(event("a", "COMMENT"))) // the same event within the dedup window
        assertEquals(1, notifications.size)
        NotificationSettingsStore(context).saveOnlyCreated(true)
        helper.show(listOf(event("b", "COMMENT"), event("c", "CREATED")))
        // With only-created on, "b" (COMMENT) is not posted but "c" (CREATED) is, so the posted
        // titles are those of a and c in that order.
        assertEquals(listOf("T a", "T c"), notifications.map { it.extras.getString("android.title") })
        // every event still reaches the feed, kept per account
        assertEquals(setOf("a", "b", "c"), NotificationFeedStore(context).items.value.map { it.id }.toSet())
        // After signing in as another account and refreshing, the feed must be empty, because
        // items are kept per account.
        api.signIn(context, "3101")
        NotificationFeedStore(context).refresh()
        assertTrue(NotificationFeedStore(context).items.value.isEmpty())
    }
}
