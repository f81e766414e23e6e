/*
 * Robolectric tests that pin three rule sets against the real classes. ownershipBlockedReason is
 * checked for tickets with and without an owner and a TAKEN event. PendingActionStore is checked
 * for how it reuses client message ids. PhotoBatchStore.reserve is checked for its refusal
 * messages and for resuming a batch. The stores run on the Robolectric application context, so the
 * test needs no device.
 */
package ru.garvatix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garvatix.app.data.local.PendingActionStore
import ru.garvatix.app.data.local.PhotoBatchStore
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRole

/** The rules the ticket actions rest on: ownership, client message ids, photo batch limits. */
@RunWith(RobolectricTestRunner::class)
class ActionRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This user's id "2006" is the owner id used in the last ownership check.
     */
    private val me = AppUser("2006", "Пётр Смирнов", UserRole.USER, "c", "ПС")
    /**
     * The event's actor is only in its text. The expected blocked reason repeats the name that
     * opens it.
     */
    private val taken = TicketEvent("e", TicketEventType.TAKEN, "", "", "Анна Иванова принял заявку")
    private fun ticket(ownerId: String?, vararg events: TicketEvent) =
        TicketSummary("1", "1", "", "", "", ownerId, null, TicketStatus.NEW, "r", events.toList())

    @Test fun ownership() {
        // With no owner and no TAKEN event, taking is allowed and finishing is refused until the
        // ticket is taken.
        assertNull(ticket(null).ownershipBlockedReason(TicketActionType.TAKEN, me))
        assertEquals("Сначала примите заявку", ticket(null).ownershipBlockedReason(TicketActionType.DONE, me))
        // A TAKEN event by someone else blocks even taking and commenting.
        assertEquals("Заявка в работе у Анна Иванова", ticket(null, taken).ownershipBlockedReason(TicketActionType.TAKEN, me))
        assertEquals("Заявка в работе у Анна Иванова", ticket(null, taken).ownershipBlockedReason(TicketActionType.COMMENT, me))
        // an owner id decides alone
        assertNull(ticket("2006", taken).ownershipBlockedReason(TicketActionType.COMMENT, me))
    }

    @Test fun clientMessageIdsAreReusedWithinAReservation() {
        val store = PendingActionStore(context)
        // Same ticket, action and text yield the same id. Changed text gets a new id, and so does
        // the same text once the reservation is cleared.
        val first = store.resolveOrCreateClientMessageId("1", TicketActionType.COMMENT, "текст", null, "2006", "Пётр Смирнов")
        assertEquals(first, store.resolveOrCreateClientMessageId("1", TicketActionType.COMMENT, "текст", null, "2006", "Пётр Смирнов"))
        assertNotEquals(first, store.resolveOrCreateClientMessageId("1", TicketActionType.COMMENT, "другой", null, "2006", "Пётр Смирнов"))
        store.clearSubmissionReservation("1", first)
        assertNotEquals(first, store.resolveOrCreateClientMessageId("1", TicketActionType.COMMENT, "текст", null, "2006", "Пётр Смирнов"))
    }

    @Test fun photoBatchLimits() {
        val store = PhotoBatchStore(context)
        fun photo(size: Int, type: String = "image/png") = TicketAttachment("p.png", type, ByteArray(size) { 1 })
        fun refusal(photos: List<TicketAttachment>) =
            runCatching { store.reserve("1", "r", "scope", null, photos) }.exceptionOrNull()?.message
        // Eleven photos are one over the limit of ten.
        assertEquals("Можно отправить до 10 фото за раз", refusal(List(11) { photo(10) }))
        // 2 × 1024 × 1024 + 1 = 2,097,153 bytes is one byte past 2 MB.
        assertEquals("Максимальный размер каждого фото: 2 МБ", refusal(listOf(photo(2 * 1024 * 1024 + 1))))
        assertEquals("Выберите изображения JPEG, PNG, WEBP, HEIC или GIF", refusal(listOf(photo(10, "application/pdf"))))
        // Exactly ten small PNGs pass every check.
        val batch = store.reserve("1", "r", "scope", "к фото", List(10) { photo(10) })
        assertEquals(batch.id, store.reserve("1", "r", "scope", "к фото", List(10) { photo(10) }).id) // a retry resumes it
    }
}
