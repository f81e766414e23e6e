package ru.garvatix.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppTest {
    private val api = ApiStub()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(api).around(compose)

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun setupWithTypedCodeOpensTheGroupsScreen() {
        compose.onNodeWithText("Код доступа").performTextInput("не код")
        compose.onNodeWithText("Сохранить настройки").assertIsNotEnabled()
        compose.onNodeWithText("Введите код доступа или отсканируйте QR-код").assertExists()
        compose.onNodeWithText("Код доступа").performTextClearance()
        compose.onNodeWithText("Код доступа").performTextInput(api.codes.getValue("2006"))
        compose.onNodeWithText("Профиль загружен").assertExists()
        compose.onNodeWithText("Сохранить настройки").performScrollTo().performClick()
        waitForText("Дежурная бригада электриков")
        waitForText("Пётр Смирнов")
        compose.onAllNodesWithText("Новые: 1").assertCountEquals(2)
    }
}
