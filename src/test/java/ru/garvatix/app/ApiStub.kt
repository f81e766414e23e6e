package ru.garvatix.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlinx.coroutines.runBlocking
import ru.garvatix.app.data.local.AppDatabase
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.MobileTransportMode
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.sync.ConnectionCodeCodec
import ru.garvatix.app.data.sync.MailConnectionConfig
import ru.garvatix.app.data.sync.TicketActionSender
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

/**
 * Runs the API stand-in (stubs/api_server.py) with fresh data for one test, with the app's state fresh too;
 * codes maps user id to connection code. With user set, that user is signed in before the app starts.
 */
class ApiStub(private val user: String? = null, private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process
    val codes = mutableMapOf<String, String>()

    override fun before() {
        resetAppDatabase()
        // Android starts WorkManager through the manifest's startup provider; Robolectric doesn't, so the host does.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // the phone is online
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        start()
        user?.let { signIn(ApplicationProvider.getApplicationContext(), it) }
    }

    override fun after() {
        stop()
        resetAppDatabase()
    }

    /** Starts the stand-in with its data fresh from the file: sessions, tickets and actions are forgotten. */
    fun start() {
        process = ProcessBuilder(
            listOf("python3", "stubs/api_server.py", "--cert", "target/stub/cert.pem", "--key", "target/stub/key.pem") + args,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        while (true) {
            val line = output.readLine() ?: error("the API stand-in did not start")
            Regex("connection code of (\\S+) .*: (\\S+)$").find(line)?.let { codes[it.groupValues[1]] = it.groupValues[2] }
            if ("listening" in line) break
        }
        thread(isDaemon = true) { runCatching { output.forEachLine { } } }
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }

    /** Another user's action on a ticket, sent as the app sends it. */
    fun actAs(userId: String, ticketId: String, routeId: String, action: TicketActionType, text: String? = null) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val decoded = ConnectionCodeCodec.decode(codes.getValue(userId), null, MailConnectionConfig.buildConfigDefault())!!
        val ticket = TicketSummary(ticketId, "", "", "", "", null, null, TicketStatus.NEW, routeId, emptyList())
        val route = RouteSummary(routeId, "", "", "", AccessRole.MEMBER)
        runBlocking {
            TicketActionSender(decoded.connection, decoded.profile, MobileTransportMode.API_ONLY, AppVersionNoticeStore(context))
                .send(ticket, route, action, "test-${System.nanoTime()}", text, null)
        }
    }

    /** Stores what setup stores for a typed code: the decoded profile and connection. */
    fun signIn(context: Context, userId: String) {
        val decoded = ConnectionCodeCodec.decode(codes.getValue(userId), null, MailConnectionConfig.buildConfigDefault())!!
        ProfileSettingsStore(context).save(decoded.profile)
        ConnectionSettingsStore(context).save(decoded.connection)
    }
}

/** Room's database is a process-wide singleton; each Robolectric test gets a new app, so it gets a new database. */
fun resetAppDatabase() {
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
