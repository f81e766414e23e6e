package ru.garvatix.app.data.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.MobileTransportMode
import ru.garvatix.app.data.local.PhotoBatchStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketSummary

/**
 * Sends the user's actions on tickets, photos and the shift hand-off through the mobile API. Each
 * send gets a session by bootstrapping with the stored connection code, and none goes out while an
 * update is required.
 */
class TicketActionSender(
    private val connection: MailConnectionConfig,
    private val profile: ProfileSettings,
    private val transportMode: MobileTransportMode,
    private val appVersionNoticeStore: AppVersionNoticeStore,
    private val client: MobileApiClient = MobileApiClient(),
) {
    suspend fun send(
        ticket: TicketSummary,
        route: RouteSummary,
        action: TicketActionType,
        clientMessageId: String,
        text: String?,
        attachment: TicketAttachment?,
    ) {
        withContext(Dispatchers.IO) {
            client.performAction(openSession(), ticketFields(ticket, route, action, clientMessageId, text), attachment)
        }
    }

    /** Returns the batch completed and saved in the store, as PendingActionStore.markPhotoBatch expects. */
    suspend fun sendPhotos(
        ticket: TicketSummary,
        route: RouteSummary,
        batch: PhotoBatch,
        store: PhotoBatchStore,
        progress: (Int, Int) -> Unit,
    ): PhotoBatch = withContext(Dispatchers.IO) {
        deliverPhotoBatch(batch, store::save, { next ->
            client.performPhotoBatch(
                openSession(),
                ticketFields(ticket, route, TicketActionType.COMMENT, next.id, next.comment),
                next.files,
            )
        }, progress)
    }

    /** Blocking: the caller runs it off the main thread. */
    fun sendShiftHandoff(previousName: String, nextName: String) {
        client.performAction(
            openSession(),
            mapOf("action" to "SHIFT_HANDOFF", "previous_name" to previousName, "next_name" to nextName),
            null,
        )
    }

    private fun openSession(): MobileApiSession {
        appVersionNoticeStore.requireCurrentVersion()
        check(transportMode.allowsApi) { "Действия доступны через основной канал" }
        val session = client.bootstrap(ConnectionCodeCodec.encode(profile, connection), connection).session
        check(!session.readonly) { "Сессия только для чтения" }
        return session
    }

    private fun ticketFields(
        ticket: TicketSummary,
        route: RouteSummary,
        action: TicketActionType,
        clientMessageId: String,
        text: String?,
    ): Map<String, String> = buildMap {
        put("ticket_id", ticket.id)
        put("route_id", route.id)
        put("action", action.name)
        put("client_message_id", clientMessageId)
        text?.trim()?.takeIf { it.isNotEmpty() }?.let { put("comment", it) }
    }
}
