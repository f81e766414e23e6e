/*
 * Drives MainActivity under Robolectric against the server that ApiStub starts, with each test
 * class choosing a signed-in user (or none) and extra server arguments through the base
 * constructor. The rule chain starts the server and stores the sign-in before the activity
 * launches, and closes the activity before the server stops. The helpers find nodes by their text
 * in the semantics tree and wait up to 30 s for them. They type through the SetText action, scroll
 * before a click, and let both the app's clock and real time pass, so that syncs and
 * auto-refreshes can run between steps.
 */
package ru.garvatix.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.RouteOrderStore
import ru.garvatix.app.data.sync.TicketActionType

/** The app as a user runs it: MainActivity under Robolectric, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
abstract class AppTestBase(user: String?, vararg args: String) {
    /**
     * The user and the extra arguments go to ApiStub unchanged, and from there to the server's
     * command line.
     */
    protected val api = ApiStub(user, *args)
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * ApiStub is the outer rule: its before() runs first, so the server is listening and the
     * profile is saved when MainActivity starts. Its after() runs last, once the activity has been
     * torn down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Matches on substrings, so labels with a value after them, such as counters, are found by
     * their prefix alone. If nothing matches within 30 s, waitUntil throws and the test fails.
     */
    protected fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun waitForNoText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Scrolls the list until a node with the text is composed. */
    protected fun waitForListText(text: String) = compose.waitUntil(30_000) {
        // performScrollToNode throws if the list has no matching child yet, and runCatching turns
        // that into false so waitUntil tries again. This lets pages that load later come into the
        // list.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Sets a field's text as typing does, without focusing it: a shown keyboard never settles under Robolectric. */
    protected fun enter(label: String, text: String) {
        // Finds the field by its label text, then hands the new text to the field's own setter.
        compose.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }

    protected fun tap(text: String): SemanticsNodeInteraction {
        // The scroll is best effort: if the text is not inside a scrollable list, the failure is
        // ignored. Unlike the wait helpers, the match here must be exact.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
        // When several nodes show the same text, the first one is clicked.
        return compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Time passes for the app (its clock and real time), beyond the 2 s in which a sync reuses its last cursor. */
    protected fun pass(millis: Long) {
        // Advancing the compose clock runs animations and delayed effects, and idling the looper
        // runs main-thread tasks posted within the same span.
        compose.mainClock.advanceTimeBy(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // The sleep is real time, past the 2 s cursor reuse, so pass(0) still makes the next sync
        // fetch fresh data.
        Thread.sleep(2_100)
        compose.waitForIdle()
    }
}

class SetupTest : AppTestBase(null) {
    @Test fun setupWithTypedCodeOpensTheGroupsScreen() {
        // Text that is not a code keeps the save button disabled and shows the hint.
        enter("Код доступа", "не код")
        compose.onNodeWithText("Сохранить настройки").assertIsNotEnabled()
        compose.onNodeWithText("Введите код доступа или отсканируйте QR-код").assertExists()
        // The server printed this code for user 2006 at startup, and ApiStub collected it into
        // codes.
        enter("Код доступа", api.codes.getValue("2006"))
        compose.onNodeWithText("Профиль загружен").assertExists()
        tap("Сохранить настройки")
        waitForText("Дежурная бригада электриков")
        waitForText("Пётр Смирнов")
        // The test expects exactly two nodes showing this counter.
        compose.onAllNodesWithText("Новые: 1").assertCountEquals(2)
    }
}

class GroupsTest : AppTestBase("2006") {
    @Test fun groupsShowCountersSyncAndNetworkAndRefresh() {
        waitForText("Обновлено:")
        waitForText("Связь: доступен глобальный интернет")
        compose.onNodeWithText("Уведомления", substring = true).assertExists()
        // User 3101 takes ticket 5001 through the API; the app sees the change only at its next
        // sync.
        api.actAs("3101", "5001", "101", TicketActionType.TAKEN)
        pass(0)
        compose.onNodeWithContentDescription("Обновить заявки").performClick()
        waitForText("В работе: 2")
        // the 30 s auto-refresh brings the next change without a tap
        api.actAs("3101", "5002", "101", TicketActionType.DONE)
        // 31 s is just past the 30 s auto-refresh interval, so the DONE action arrives without a
        // tap.
        pass(31_000)
        waitForText("Выполнено: 1")
    }

    @Test fun settingsReindexAndLogOut() {
        waitForText("Дежурная бригада электриков")
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitForText("Профиль загружен")
        tap("Переиндексировать почту")
        waitForText("Дежурная бригада электриков")
        compose.onNodeWithContentDescription("Настройки").performClick()
        tap("Выйти из учетной записи")
        waitForText("Введите код доступа или отсканируйте QR-код")
        // Signing out removes the stored profile, and not just the shown screen.
        assertNull(ProfileSettingsStore(context).load())
    }
}

class RouteOrderTest : AppTestBase("2006") {
    @Test fun routesReorderByLongPressDrag() {
        waitForText("Обновлено:")
        val titles = mapOf("101" to "Дежурная бригада электриков", "102" to "Дежурная бригада сантехников")
        // Sorts the route ids by the vertical position of their titles, which gives the
        // top-to-bottom order on screen.
        fun shownOrder() = titles.entries.sortedBy { compose.onNodeWithText(it.value).fetchSemanticsNode().positionInRoot.y }.map { it.key }
        val before = shownOrder()
        val handle = compose.onAllNodes(hasContentDescription("Переместить маршрут"), useUnmergedTree = true)[0]
        handle.performTouchInput { down(center) }
        // The press is held for 400 ms on both the real and the compose clock, so the gesture
        // counts as a long press before it moves.
        Thread.sleep(400)
        compose.mainClock.advanceTimeBy(400)
        handle.performTouchInput { moveBy(Offset(0f, 150f)); up() }
        // the first route moves below the second, and the order is kept for the user
        compose.waitUntil(10_000) { RouteOrderStore(context).load("2006") == before.reversed() }
        assertEquals(before.reversed(), shownOrder())
    }
}

/**
 * The server is started with the extra arguments --archive-page 2.
 */
class RouteTicketsTest : AppTestBase("2006", "--archive-page", "2") {
    @Test fun modesSearchAndArchive() {
        waitForText("Дежурная бригада электриков")
        compose.onNodeWithText("Дежурная бригада электриков").performClick()
        waitForText("Заявка 224312")
        tap("в работе")
        waitForNoText("Заявка 224312")
        compose.onNodeWithText("Заявка 224313", substring = true).assertExists()
        tap("все")
        enter("Поиск", "Ленина")
        waitForNoText("Заявка 224313")
        compose.onNodeWithText("Заявка 224312", substring = true).assertExists()
        enter("Поиск", "")
        // The archive switch is the only toggleable node on this screen.
        compose.onNode(isToggleable()).performClick()
        tap("Загрузить")
        waitForListText("Заявка 224300")
        waitForListText("Заявка 224302")
        waitForListText("Архив загружен: 3/3")
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        // The switch is disabled while the archive loads, so the test waits until it can be
        // clicked again.
        compose.waitUntil(30_000) { runCatching { compose.onNode(isToggleable()).assertIsEnabled() }.isSuccess }
        compose.onNode(isToggleable()).performClick()
        // Turning the archive off removes the archived tickets from the list.
        waitForNoText("Заявка 224300")
    }
}

class TicketDetailsTest : AppTestBase("2006") {
    @Test fun detailsShowAddressDescriptionEventsAndDialPhoneNumbers() {
        waitForText("Дежурная бригада электриков")
        compose.onNodeWithText("Дежурная бригада электриков").performClick()
        compose.onNodeWithText("Заявка 224312", substring = true).performClick()
        waitForText("ул. Ленина, 12")
        compose.onNodeWithText("Нет света во втором подъезде", substring = true).assertExists()
        compose.onNodeWithText("Диспетчер сообщил: Голосовое сообщение заявителя", substring = true).assertExists()
        val description = compose.onNodeWithText("+79001234567", substring = true)
        val layout = mutableListOf<TextLayoutResult>()
        // Asks the text node for its layout; the action fills the list with one TextLayoutResult.
        description.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
        // Takes the box of the character three places into the "+7900" match. That point lies
        // inside the phone number, so the click lands on it.
        val phone = layout.single().getBoundingBox(layout.single().layoutInput.text.indexOf("+7900") + 3)
        description.performTouchInput { click(phone.center) }
        compose.waitForIdle()
        val dial = shadowOf(compose.activity.application).nextStartedActivity
        // Tapping the number should launch a dial intent.
        assertEquals(Intent.ACTION_DIAL, dial?.action)
    }
}

/**
 * The server reports version 2.0.40 to the app, and the test expects the update screen to block
 * everything else.
 */
class RequiredUpdateTest : AppTestBase("2006", "--android-version", "2.0.40") {
    @Test fun aNewerVersionFromTheServiceBlocksTheAppUntilUpdated() {
        waitForText("Требуется обновление")
        compose.onNodeWithText("2.0.40", substring = true).assertExists()
        tap("Обновить")
        // The update button opens the download page with an ACTION_VIEW intent.
        val opened = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://downloads.example/", opened.dataString)
    }
}
