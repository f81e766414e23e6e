package ru.garvatix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The phone: runs MainActivity against the API stand-in and takes commands on standard input:
 * dump | tap <text> | toggle <n> (the n-th switch) | type <text> (type code:<user id> types the stand-in's code of that user) |
 * drag <n> <dy> | back | wait <ms> | shot <file.png> | quit.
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

    @Test fun run() {
        check(System.getProperty("surefire.real.class.path") == null) { "run Device in Maven's JVM: add -DforkCount=0" }
        api.codes.forEach { (user, code) -> println("connection code of user $user: $code") }
        pass(4_000)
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
                    "back" -> compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    "wait" -> pass(arg.toLong())
                    "shot" -> shot(File(arg))
                    else -> println("unknown: $cmd")
                }
                compose.waitForIdle()
                if (cmd !in setOf("", "dump", "quit")) println("ok")
            } catch (e: Throwable) {
                println("error: $e")
            }
            System.out.flush()
        }
    }

    private fun node(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true))[0]

    /** Lets time pass for the app: the main looper's clock and real time for the network threads. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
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
