package ru.garvatix.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import ru.garvatix.app.data.local.AppUpdateRequiredException
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.local.PendingActionStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.sync.TicketActionType

/** Ticket actions from the details screen, sent through TicketActionSender to the stand-in. */
abstract class DetailsTestBase(user: String) : AppTestBase(user) {
    protected fun openTicket(route: String, number: String) {
        waitForText(route)
        compose.onNodeWithText(route).performClick()
        waitForText("Заявка $number")
        compose.onNodeWithText("Заявка $number", substring = true).performClick()
        waitForText("Быстрые действия")
    }

    /** The action was sent: it shows as pending, then the next sync brings it back and clears the overlay. */
    protected fun confirmed(ticketId: String, actor: String, body: String) {
        waitForListText(body)
        repeat(4) {
            if (PendingActionStore(context).load(ticketId, actor).isNotEmpty()) pass(16_000) // the details screen polls every 15 s
        }
        assertTrue(PendingActionStore(context).load(ticketId, actor).isEmpty())
        waitForListText(body)
    }
}

class TakeArriveDoneTest : DetailsTestBase("2006") {
    @Test fun eachActionIsPendingThenConfirmedBySync() {
        openTicket("Дежурная бригада электриков", "224312")
        tap("Взять в работу")
        confirmed("5001", "Пётр Смирнов", "Пётр Смирнов принял заявку")
        tap("На месте")
        confirmed("5001", "Пётр Смирнов", "Пётр Смирнов прибыл")
        enter("Комментарий", "Заменил автомат")
        tap("➤")
        confirmed("5001", "Пётр Смирнов", "Пётр Смирнов сообщил: Заменил автомат")
        tap("Выполнено")
        confirmed("5001", "Пётр Смирнов", "Пётр Смирнов устранил")
        assertEquals("DONE", LocalAppRepository.create(context).loadCached()!!.tickets.first { it.id == "5001" }.status.name)
    }
}

class TransferTest : DetailsTestBase("3101") {
    @Test fun transfersNeedTheRightAndAComment() {
        openTicket("Дежурная бригада электриков", "224313")
        // this user has no can_send_uk
        compose.onNodeWithText("→ УК").assertIsNotEnabled()
        tap("→ РСО") // with no comment nothing is sent
        assertTrue(PendingActionStore(context).load("5002").isEmpty())
        enter("Комментарий", "Нужна аварийная служба")
        tap("→ РСО")
        confirmed("5002", "Анна Иванова", "Анна Иванова передал заявку в РСО")
    }
}

class PhotosAndUpdateGateTest : DetailsTestBase("2006") {
    @Test fun photosFromTheGalleryMeetTheClientsOwnTypeCheck() {
        openTicket("Дежурная бригада электриков", "224312")
        tap("Взять в работу")
        waitForListText("Пётр Смирнов принял заявку")
        tap("+")
        pickPicture(compose.activity, File("stubs/photo.png"))
        // MobileApiClient's MIME pattern is a hidden string: the client itself refuses the upload
        waitForListText("Некорректный тип вложения")
    }

    @Test fun noActionGoesOutWhileAnUpdateIsRequired() {
        waitForText("Дежурная бригада электриков")
        AppVersionNoticeStore(context).save("9.9.9")
        val refused = runCatching { api.actAs("2006", "5001", "101", TicketActionType.TAKEN) }.exceptionOrNull()
        assertTrue(refused is AppUpdateRequiredException)
        waitForText("Требуется обновление")
    }
}

/**
 * The shift hand-off from the groups screen's dialog on a shared device. The width stays Robolectric's default: with a
 * wider screen, a dialog holding a text field never gets idle under Robolectric (robolectric/robolectric#8460).
 */
@Config(qualifiers = "h800dp-xhdpi")
class ShiftHandoffTest : AppTestBase(null) {
    @Test fun theNextPersonTakesTheShiftAndTheServiceRenamesTheActor() {
        enter("Код доступа", api.codes.getValue("2006"))
        compose.onNode(isToggleable()).performScrollTo().performClick() // Общее устройство
        tap("Сохранить настройки")
        waitForText("Пётр Смирнов") // the first sync's profile: a new user name discards a typed one
        waitForListText("Передать смену")
        tap("Передать смену")
        tap("Сохранить смену")
        waitForText("Укажите ФИО дежурного")
        enter("ФИО дежурного", "Кузнецов Андрей")
        tap("Сохранить смену")
        waitForText("Смену сдал Пётр Смирнов, принял Кузнецов Андрей")
        compose.onAllNodesWithText("Кузнецов Андрей").onFirst().assertExists()
        // the next sync keeps the new name only because the service renamed the actor
        Thread.sleep(2_100) // past the 2 s in which a sync reuses the cursor it just applied
        LocalAppRepository.create(context).refresh()
        assertEquals("Кузнецов Андрей", ProfileSettingsStore(context).load()?.fullName)
    }
}
