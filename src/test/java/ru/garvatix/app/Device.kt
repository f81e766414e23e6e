package ru.garvatix.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.push.EadsMessagingService
import ru.garvatix.app.sync.MailSyncForegroundService

/**
 * The phone: runs MainActivity against the API stand-in and takes commands on standard input:
 * dump | tap <text> | toggle <n> (the n-th switch) | type <text> (type code:<user id> types the stand-in's code of that user) |
 * drag <n> <dy> | back | wait <ms> | shot <file.png> | pick <file> (answers the latest request for a picture: gallery or camera) |
 * act <user> <ticket id> <action> [text] (another user's action) | notifications | open <n> (taps the n-th notification) |
 * work (runs the enqueued WorkManager work) | push <route id> | quit.
 * The phone's other parts: the user allows the camera, and the app's foreground sync service runs until the app stops it.
 * Run it in Maven's JVM (see README), where standard input reaches it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric's default width: with a wider screen, a dialog holding a text field never gets idle (robolectric#8460).
@Config(qualifiers = "h800dp-xhdpi")
class Device {
    private val api = ApiStub()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private var syncService: ServiceController<MailSyncForegroundService>? = null

    @Test fun run() {
        check(System.getProperty("surefire.real.class.path") == null) { "run Device in Maven's JVM: add -DforkCount=0" }
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric's MediaPlayer isn't handed the app's MediaDataSource, so every recording is taken as the stand-in's 2 s tone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        api.codes.forEach { (user, code) ->
            qrPicture(File("target/device/qr-$user.png"), code)
            println("connection code of user $user: $code (its QR code: target/device/qr-$user.png)")
        }
        pass(4_000)
        val launch = compose.activity.intent
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "" -> {}
                    "quit" -> break
                    "dump" -> println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
                    "tap" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
                    "toggle" -> compose.onAllNodes(isToggleable())[arg.toInt()].apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> compose.onAllNodes(hasSetTextAction())[0]
                        .performSemanticsAction(SemanticsActions.SetText) {
                            it(AnnotatedString(if (arg.startsWith("code:")) api.codes.getValue(arg.removePrefix("code:")) else arg))
                        }
                    "drag" -> arg.split(" ").let { (index, dy) ->
                        val handle = compose.onAllNodes(hasContentDescription("Переместить маршрут"), useUnmergedTree = true)[index.toInt()]
                        handle.performTouchInput { down(center) }
                        Thread.sleep(400)
                        compose.mainClock.advanceTimeBy(400)
                        handle.performTouchInput { moveBy(Offset(0f, dy.toFloat())); up() }
                    }
                    "back" -> Espresso.pressBackUnconditionally()
                    "wait" -> pass(arg.toLong())
                    "shot" -> shot(File(arg))
                    "pick" -> pickPicture(compose.activity, File(arg))
                    "act" -> arg.split(" ", limit = 4).let { words ->
                        val route = JSONObject(File("stubs/data.json").readText()).getJSONArray("tickets").let { tickets ->
                            (0 until tickets.length()).map(tickets::getJSONObject).first { it.getString("ticket_id") == words[1] }.getString("route_id")
                        }
                        api.actAs(words[0], words[1], route, TicketActionType.valueOf(words[2]), words.getOrNull(3))
                    }
                    "notifications" -> notifications.forEachIndexed { index, notification ->
                        println("$index: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                    }
                    "open" -> shadowOf(notifications[arg.toInt()].contentIntent).savedIntent.let { intent ->
                        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
                    }
                    "work" -> work()
                    "push" -> Robolectric.buildService(EadsMessagingService::class.java).create().get()
                        .onMessageReceived(RemoteMessage.Builder("app").addData("route_id", arg).build())
                    else -> println("unknown: $cmd")
                }
                compose.waitForIdle()
                runServices()
                if (cmd !in setOf("", "dump", "notifications", "quit")) println("ok")
            } catch (e: Throwable) {
                println("error: $e")
            }
            System.out.flush()
        }
        syncService?.destroy()
        // the app keeps the newest intent (open), while ActivityScenario knows its activity by the launch intent
        compose.activityRule.scenario.onActivity { it.intent = launch }
    }

    /** The first node whose text (or description) is text, else the first that holds it. */
    private fun node(text: String) = listOf(false, true)
        .map { substring -> compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text, substring = substring)) }
        .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0) ?: error("no node shows \"$text\"")

    /** Runs the enqueued work as WorkManager would once its constraints and delays are met. */
    private fun work() {
        val workManager = WorkManager.getInstance(context)
        val names = WorkManagerImpl.getInstance(context).workDatabase.workNameDao()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().forEach { info ->
            driver.setAllConstraintsMet(info.id)
            runCatching { driver.setInitialDelayMet(info.id) }
            runCatching { driver.setPeriodDelayMet(info.id) }
            println("${names.getNamesForWorkSpecId(info.id.toString()).joinToString()}: ${workManager.getWorkInfoById(info.id).get()!!.state}")
        }
    }

    /** Runs the app's foreground sync service as Android would: from its start until the app or the service stops it. */
    private fun runServices() {
        val app = shadowOf(context as Application)
        val name = MailSyncForegroundService::class.java.name
        generateSequence { app.nextStartedService }.filter { it.component?.className == name }.forEach { intent ->
            val service = syncService ?: Robolectric.buildService(MailSyncForegroundService::class.java, intent).create()
            syncService = service.startCommand(0, 1)
        }
        val stopped = generateSequence { app.nextStoppedService }.toList().any { it.component?.className == name }
        if (stopped || syncService?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            syncService?.destroy()
            syncService = null
        }
    }

    /** Lets time pass for the app: the main looper's clock and real time for the network threads. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            runServices()
            Thread.sleep(step)
            left -= step
        }
        compose.waitForIdle()
    }

    private fun shot(file: File) {
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Answers the app's latest request for a picture, as the gallery or the camera does; the notification permission asked for at start is passed over. */
fun pickPicture(app: Activity, file: File) {
    val activity = shadowOf(app)
    val request = generateSequence { activity.nextStartedActivityForResult }
        .lastOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS } ?: error("the app asked for no picture")
    val output = IntentCompat.getParcelableExtra(request.intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)
    if (output == null) {
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
    } else {
        // the camera writes its picture where the app asked it to
        app.contentResolver.openOutputStream(output)!!.use { file.inputStream().use { input -> input.copyTo(it) } }
        activity.receiveResult(request.intent, Activity.RESULT_OK, null)
    }
}
