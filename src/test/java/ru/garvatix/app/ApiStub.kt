package ru.garvatix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlin.concurrent.thread
import org.junit.rules.ExternalResource
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.sync.ConnectionCodeCodec
import ru.garvatix.app.data.sync.MailConnectionConfig

/** Runs the API stand-in (stubs/api_server.py) with fresh data for one test; codes maps user id to connection code. */
class ApiStub(private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process
    val codes = mutableMapOf<String, String>()

    override fun before() {
        // Android starts WorkManager through the manifest's startup provider; Robolectric doesn't, so the host does.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        process = ProcessBuilder(
            listOf("python3", "stubs/api_server.py", "--cert", "target/stub/cert.pem", "--key", "target/stub/key.pem") + args,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        while (true) {
            val line = output.readLine() ?: error("the API stand-in did not start")
            Regex("connection code of (\\S+) .*: (\\S+)$").find(line)?.let { codes[it.groupValues[1]] = it.groupValues[2] }
            if ("listening" in line) break
        }
        thread(isDaemon = true) { output.forEachLine { } }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }

    /** Stores what setup stores for a typed code: the decoded profile and connection. */
    fun signIn(context: Context, userId: String) {
        val decoded = ConnectionCodeCodec.decode(codes.getValue(userId), null, MailConnectionConfig.buildConfigDefault())!!
        ProfileSettingsStore(context).save(decoded.profile)
        ConnectionSettingsStore(context).save(decoded.connection)
    }
}
