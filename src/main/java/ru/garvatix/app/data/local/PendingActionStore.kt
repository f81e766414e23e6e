/*
 * Keeps per-ticket queues of actions taken on the device that the server has not yet shown, in a
 * private preferences file, along with client message id reservations, photo batch receipts and
 * sets of server photo events already used as confirmations. Actions enter through mark or
 * markPhotoBatch. pruneMatched later removes those it can pair with an event of a fetched ticket
 * by type, actor name in the event text, body and time. resolveOrCreateClientMessageId hands out a
 * stable id for an identical submission within ten minutes, and pruneMatched or
 * clearSubmissionReservation releases it. Every writing method holds
 * AccessSessionManager.stateLock, so read-modify-write sequences on a ticket key do not interleave
 * with other holders of that lock.
 */
package ru.garvatix.app.data.local

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.sync.PhotoBatch
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketSummary
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Keys inside the file: "ticket:<id>" holds a JSON array of pending actions,
 * "ticket_submission:<id>" a JSON array of reservations, "photo_batch:<batchId>" a receipt flag
 * and "photo_confirmations:<id>" a JSON array of consumed event identities.
 */
class PendingActionStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Consulted only by markPhotoBatch, to confirm that a batch finished uploading before its
     * photos are queued.
     */
    private val photoBatchStore = PhotoBatchStore(context)

    /**
     * Reads the ticket's queue without taking the lock, narrowed to actions whose stored actor
     * equals actorName ignoring case and surrounding spaces; a null or blank actorName returns
     * every action. Callers inside the class pass no actor so that rewrites keep other actors'
     * entries.
     */
    fun load(ticketId: String, actorName: String? = null): List<PendingAction> {
        // If the key holds a string set, getString throws, runCatching turns that into null, and
        // control falls through to the set-based read below.
        val encoded = runCatching { preferences.getString(key(ticketId), null) }.getOrNull()
        // Entries read from the set get the current time as their timestamp and no actor, so a
        // non-blank actorName filters them all out; unknown action names are skipped.
        if (!encoded.isNullOrBlank()) {
            return decode(encoded).filterByActor(actorName)
        }
        // Older versions stored only the action names as a string set.
        return runCatching { preferences.getStringSet(key(ticketId), emptySet()) }.getOrNull().orEmpty()
            .mapNotNull { value -> runCatching { TicketActionType.valueOf(value) }.getOrNull() }
            .map { action ->
                PendingAction(
                    action = action,
                    body = null,
                    happenedAtEpochMillis = System.currentTimeMillis(),
                    hasAttachment = false,
                    attachmentPath = null,
                    actorUserId = null,
                )
            }
            .filterByActor(actorName)
    }

    /**
     * Appends one action to the end of the ticket's queue, storing blank text fields as absent.
     * The write uses apply, so it reaches memory at once and disk asynchronously, and no failure
     * is reported.
     */
    fun mark(
        ticketId: String,
        action: TicketActionType,
        body: String? = null,
        hasAttachment: Boolean = false,
        attachmentPath: String? = null,
        actorUserId: String? = null,
        actorName: String? = null,
        clientMessageId: String? = null,
    ) {
        synchronized(AccessSessionManager.stateLock) {
            val normalizedBody = body?.trim()?.takeIf { it.isNotBlank() }
            val normalizedAttachmentPath = attachmentPath?.trim()?.takeIf { it.isNotBlank() }
            // Unfiltered load so actions by other actors survive the rewrite.
            val current = load(ticketId).toMutableList()
            current += PendingAction(
                action = action,
                body = normalizedBody,
                hasAttachment = hasAttachment,
                attachmentPath = normalizedAttachmentPath,
                happenedAtEpochMillis = System.currentTimeMillis(),
                actorUserId = actorUserId?.trim()?.takeIf { it.isNotBlank() },
                actorName = actorName?.trim()?.takeIf { it.isNotBlank() },
                clientMessageId = clientMessageId?.trim()?.takeIf { it.isNotBlank() },
            )
            preferences.edit().putString(key(ticketId), encode(current)).apply()
        }
    }

    /**
     * Queues one COMMENT action per file of an upload batch that photoBatchStore reports as
     * completed for the same generation, and throws IllegalStateException otherwise. Queued
     * actions and the receipt are written in one commit, and a false commit also throws.
     */
    fun markPhotoBatch(batch: PhotoBatch, actorUserId: String?, actorName: String?) {
        synchronized(AccessSessionManager.stateLock) {
            val accepted = photoBatchStore.load(batch.id) ?: error("Отправка фото не подтверждена или сессия завершена")
            check(accepted.completed && accepted.generation == batch.generation) {
                "Отправка фото не подтверждена или сессия завершена"
            }
            // The receipt flag makes repeated calls for the same batch a no-op.
            val receiptKey = "photo_batch:${accepted.id}"
            if (preferences.getBoolean(receiptKey, false)) return
            val current = load(accepted.ticketId).toMutableList()
            // A file whose id "<batchId>:<index>" is already queued is skipped, so a retry after a
            // lost receipt adds no duplicates.
            val seenClientMessageIds = current.mapNotNullTo(mutableSetOf(), PendingAction::clientMessageId)
            val now = System.currentTimeMillis()
            // Keeps the batch after everything already queued: with now = 1000 and the latest
            // queued action at 1500, the files get 1501, 1502 and so on, even if the clock went
            // backwards.
            val firstMessageTimestamp = maxOf(now, (current.maxOfOrNull { it.happenedAtEpochMillis } ?: 0L) + 1L)
            // Only the first file carries the batch comment (or "Фото" when it is blank); the rest
            // carry "Фото", which matchesPhoto then looks for in the server event text.
            accepted.files.forEachIndexed { index, file ->
                val clientMessageId = "${accepted.id}:$index"
                if (clientMessageId !in seenClientMessageIds) {
                    current += PendingAction(
                        action = TicketActionType.COMMENT,
                        body = if (index == 0) accepted.comment.ifBlank { "Фото" } else "Фото",
                        happenedAtEpochMillis = firstMessageTimestamp + index,
                        hasAttachment = true,
                        attachmentPath = file.localPath,
                        actorUserId = actorUserId?.trim()?.takeIf(String::isNotBlank),
                        actorName = actorName?.trim()?.takeIf(String::isNotBlank),
                        clientMessageId = clientMessageId,
                    )
                }
            }
            // commit rather than apply, so a storage failure reaches the caller as an exception
            // instead of being lost.
            check(preferences.edit().putString(key(accepted.ticketId), encode(current)).putBoolean(receiptKey, true).commit()) { "Не удалось сохранить отправленные фото" }
        }
    }

    /**
     * Returns the same client message id for an identical ticket, action, trimmed body, attachment
     * fingerprint and actor while the earlier reservation is no older than ten minutes; otherwise
     * it mints and reserves a new one. The signature is built before the lock is taken.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun resolveOrCreateClientMessageId(
        ticketId: String,
        action: TicketActionType,
        body: String? = null,
        attachmentFingerprint: String? = null,
        actorUserId: String? = null,
        actorName: String? = null,
    ): String {
        val signature = buildSubmissionSignature(
            ticketId = ticketId,
            action = action,
            body = body,
            attachmentFingerprint = attachmentFingerprint,
            actorUserId = actorUserId,
            actorName = actorName,
        )
        synchronized(AccessSessionManager.stateLock) {
            val cleaned = cleanupExpired(loadReservations(ticketId))
            cleaned.firstOrNull { it.signature == signature }?.let { return it.clientMessageId }
            // The current time in the hashed payload makes a fresh id differ from one minted for
            // the same signature before an earlier reservation expired. The result looks like
            // "android-ticket-42-comment-" followed by 24 hex characters.
            val clientMessageId = buildClientMessageId(
                scope = "ticket-$ticketId-${action.name.lowercase()}",
                payload = listOf(signature, System.currentTimeMillis().toString()),
            )
            // saveReservations expires entries once more and writes with apply.
            saveReservations(ticketId, cleaned + PendingSubmissionReservation(signature, clientMessageId, System.currentTimeMillis()))
            return clientMessageId
        }
    }

    /**
     * Removes this actor's queued actions that the fetched ticket's events confirm, along with
     * their reservations, and returns the commit result. Returns false without writing when
     * nothing is queued for the actor or nothing matched; other actors' actions stay untouched.
     */
    fun pruneMatched(ticket: TicketSummary, actorName: String): Boolean {
        synchronized(AccessSessionManager.stateLock) {
            val allPending = load(ticket.id)
            val pending = allPending.filterByActor(actorName).takeIf { it.isNotEmpty() } ?: return false
            val confirmationKey = "photo_confirmations:${ticket.id}"
            // Identities of server photo events already used. They persist across calls, so one
            // event never confirms two pending photos, even in a later refresh.
            val confirmedPhotoKeys = preferences.getString(confirmationKey, null)?.let { encoded ->
                val array = JSONArray(encoded)
                List(array.length()) { index -> array.getString(index) }.toMutableSet()
            } ?: mutableSetOf()
            val matched = pending.filter { action ->
                if (action.hasAttachment) {
                    // Each server photo event may confirm only one pending photo; prefer an exact path match.
                    val event = ticket.events
                        .filter { confirmationIdentity(it) !in confirmedPhotoKeys && matchesPhoto(it, action, actorName) }
                        .minByOrNull { if (it.attachmentPath == action.attachmentPath) 0 else 1 }
                    // Claiming puts the event in the set before the next pending photo is checked;
                    // add yields true here because claimed events were filtered out above.
                    event?.let { confirmedPhotoKeys.add(confirmationIdentity(it)) } ?: false
                } else matches(ticket, action, actorName)
            }
            // Built from the unfiltered list, so other actors' actions are kept when the key is
            // rewritten.
            val remaining = allPending.filterNot { it in matched }
            if (matched.isEmpty()) return false
            val matchedClientIds = matched.mapNotNull(PendingAction::clientMessageId).toSet()
            // Reservations of confirmed actions are dropped, so a later identical submission gets
            // a new id.
            val remainingReservations = cleanupExpired(loadReservations(ticket.id))
                .filterNot { it.clientMessageId in matchedClientIds }
            // One editor carries the confirmation set, the queue and the reservations, so commit
            // stores all three together or reports false.
            val committed = preferences.edit().putString(confirmationKey, JSONArray(confirmedPhotoKeys.toList()).toString()).let { editor ->
                if (remaining.isEmpty()) editor.remove(key(ticket.id)) else editor.putString(key(ticket.id), encode(remaining))
            }.let { editor ->
                if (remainingReservations.isEmpty()) editor.remove(submissionsKey(ticket.id)) else editor.putString(submissionsKey(ticket.id), encodeReservations(remainingReservations))
            }.commit()
            return committed
        }
    }

    /**
     * Releases one reservation so the next identical submission mints a new id; expired
     * reservations are pruned in the same write.
     */
    fun clearSubmissionReservation(ticketId: String, clientMessageId: String) {
        synchronized(AccessSessionManager.stateLock) {
            saveReservations(
                ticketId,
                cleanupExpired(loadReservations(ticketId))
                    .filterNot { it.clientMessageId == clientMessageId },
            )
        }
    }

    /**
     * Empties the whole file asynchronously, including receipts and consumed photo confirmations.
     */
    fun clearAll() {
        synchronized(AccessSessionManager.stateLock) {
            preferences.edit().clear().apply()
        }
    }

    /**
     * Keeps only data belonging to activeActorName, compared ignoring case; queued actions without
     * a stored actor are dropped too. Receipt and confirmation keys are left alone, and a blank
     * name changes nothing. All edits go into one editor applied at the end.
     */
    fun clearForOtherActor(activeActorName: String) {
        synchronized(AccessSessionManager.stateLock) {
            val activeActor = activeActorName.trim()
            if (activeActor.isBlank()) return
            val editor = preferences.edit()
            preferences.all.forEach { (entryKey, rawValue) ->
                when {
                    entryKey.startsWith("ticket:") -> {
                        // A value that is not a string or not valid JSON decodes to nothing, so
                        // its key is removed.
                        val current = (rawValue as? String)?.let(::decode).orEmpty()
                        val cleaned = current.filterByActor(activeActor)
                        if (cleaned.isEmpty()) editor.remove(entryKey) else editor.putString(entryKey, encode(cleaned))
                    }
                    entryKey.startsWith("ticket_submission:") -> {
                        val ticketId = entryKey.removePrefix("ticket_submission:")
                        // The actor name is the last field of the submission signature.
                        val cleaned = cleanupExpired(loadReservations(ticketId)).filter { reservation ->
                            reservation.signature.substringAfterLast('|').equals(activeActor, ignoreCase = true)
                        }
                        if (cleaned.isEmpty()) editor.remove(entryKey) else editor.putString(entryKey, encodeReservations(cleaned))
                    }
                }
            }
            editor.apply()
        }
    }

    /**
     * org.json leaves out fields whose value is null, and decode reads them back as null through
     * its blank checks.
     */
    private fun encode(items: List<PendingAction>): String {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("action", item.action.name)
                    .put("body", item.body)
                    .put("happenedAt", item.happenedAtEpochMillis)
                    .put("hasAttachment", item.hasAttachment)
                    .put("attachmentPath", item.attachmentPath)
                    .put("actorUserId", item.actorUserId)
                    .put("actorName", item.actorName)
                    .put("clientMessageId", item.clientMessageId),
            )
        }
        return array.toString()
    }

    /**
     * Unparseable JSON gives an empty list; items that are not objects or that name an unknown
     * action are skipped, and a missing timestamp becomes the current time.
     */
    private fun decode(raw: String): List<PendingAction> {
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val action = item.optString("action").let { value -> runCatching { TicketActionType.valueOf(value) }.getOrNull() } ?: continue
                add(
                    PendingAction(
                        action = action,
                        body = item.optString("body").takeIf(String::isNotBlank),
                        happenedAtEpochMillis = item.optLong("happenedAt", System.currentTimeMillis()),
                        hasAttachment = item.optBoolean("hasAttachment", false),
                        attachmentPath = item.optString("attachmentPath").takeIf(String::isNotBlank),
                        actorUserId = item.optString("actorUserId").takeIf(String::isNotBlank),
                        actorName = item.optString("actorName").takeIf(String::isNotBlank),
                        clientMessageId = item.optString("clientMessageId").takeIf(String::isNotBlank),
                    ),
                )
            }
        }
    }

    /**
     * Decides whether any event confirms a non-photo action. The actor check is a case-insensitive
     * substring test on the event text, and a blank expected actor skips it. For example, a
     * pending comment "Done" at 12:00:00 matches a COMMENT event stamped 12:04:00 whose text
     * contains the actor name and "done".
     */
    private fun matches(ticket: TicketSummary, pending: PendingAction, fallbackActorName: String): Boolean {
        val expectedActorName = pending.actorName?.trim()?.takeIf { it.isNotBlank() } ?: fallbackActorName.trim()
        return when (pending.action) {
            TicketActionType.TAKEN -> ticket.eventMatches(expectedActorName, pending, TicketEventType.TAKEN)
            TicketActionType.ARRIVED -> ticket.eventMatches(expectedActorName, pending, TicketEventType.ARRIVED)
            TicketActionType.TRANSFER_UK -> ticket.eventMatches(expectedActorName, pending, TicketEventType.TRANSFER_UK)
            TicketActionType.TRANSFER_RSO -> ticket.eventMatches(expectedActorName, pending, TicketEventType.TRANSFER_RSO)
            TicketActionType.DONE -> ticket.eventMatches(expectedActorName, pending, TicketEventType.DONE)
            TicketActionType.COMMENT -> {
                // A photo comment saved without text is expected to appear as "Фото".
                val expectedBody = pending.body?.trim().orEmpty().ifBlank { if (pending.hasAttachment) "Фото" else "" }.lowercase()
                ticket.events.any { event ->
                    event.type == TicketEventType.COMMENT &&
                        (expectedActorName.isBlank() || event.body.contains(expectedActorName, ignoreCase = true)) &&
                        event.isCloseTo(pending.happenedAtEpochMillis) &&
                        (!pending.hasAttachment || !event.attachmentPath.isNullOrBlank()) &&
                        (expectedBody.isBlank() || event.body.lowercase().contains(expectedBody))
                }
            }
        }
    }

    /**
     * Shared test for the status actions: same event type, actor name in the text, bodyMatcher
     * passing (it always does with the default) and timestamps within five minutes of each other.
     */
    private fun TicketSummary.eventMatches(
        expectedActorName: String,
        pending: PendingAction,
        type: TicketEventType,
        bodyMatcher: (String) -> Boolean = { true },
    ): Boolean = events.any { event ->
        event.type == type &&
            (expectedActorName.isBlank() || event.body.contains(expectedActorName, ignoreCase = true)) &&
            bodyMatcher(event.body) &&
            event.isCloseTo(pending.happenedAtEpochMillis)
    }

    /**
     * Symmetric window: a pending time of 12:00:00 accepts events from 11:55:00 to 12:05:00.
     * Unparseable event times and non-positive pending times never match.
     */
    private fun TicketEvent.isCloseTo(epochMillis: Long): Boolean {
        val eventTime = parsedEpochMillis() ?: return false
        return epochMillis > 0L && abs(eventTime - epochMillis) <= MATCH_WINDOW_MILLIS
    }

    /**
     * A positive numeric time wins. Otherwise the text timestamp is parsed with seconds first,
     * then without, in the device's default time zone. A new formatter is built per attempt, so no
     * SimpleDateFormat instance is shared between threads.
     */
    private fun TicketEvent.parsedEpochMillis(): Long? {
        if (happenedAtEpochMillis > 0L) return happenedAtEpochMillis
        return listOf("dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm").firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale("ru")).apply { isLenient = false }.parse(timestamp)?.time }.getOrNull()
        }
    }

    /**
     * Uses the server id when present. Otherwise it joins the attachment path with its query
     * string cut off and the raw timestamp, so the same file reached through different query
     * strings keeps one identity.
     */
    private fun confirmationIdentity(event: TicketEvent): String = if (event.id.isNotBlank()) {
        "event:${event.id}"
    } else "attachment:${event.attachmentPath.orEmpty().substringBefore('?')}|${event.timestamp}"

    /**
     * Photo-specific match: the event must have an attachment and contain the actor name and the
     * expected text; then it needs either an identical path or an event time inside a window that
     * starts at the pending minute.
     */
    private fun matchesPhoto(event: TicketEvent, pending: PendingAction, fallbackActorName: String): Boolean {
        if (event.type != TicketEventType.COMMENT || event.attachmentPath.isNullOrBlank()) return false
        val actorName = pending.actorName?.trim()?.takeIf(String::isNotBlank) ?: fallbackActorName.trim()
        if (actorName.isNotBlank() && !event.body.contains(actorName, ignoreCase = true)) return false
        val expectedBody = pending.body?.trim().orEmpty().ifBlank { "Фото" }
        if (!event.body.contains(expectedBody, ignoreCase = true)) return false
        if (event.attachmentPath == pending.attachmentPath) return true
        val eventTime = event.parsedEpochMillis() ?: return false
        // Server timestamps may be truncated to the minute.
        val pendingMinute = pending.happenedAtEpochMillis / 60_000L * 60_000L
        return eventTime >= pendingMinute && eventTime - pending.happenedAtEpochMillis <= MATCH_WINDOW_MILLIS
    }

    private fun key(ticketId: String) = "ticket:$ticketId"
    private fun submissionsKey(ticketId: String) = "ticket_submission:$ticketId"

    /**
     * Missing, blank or unparseable data gives an empty list, and items without a signature or id
     * are skipped. A missing creation time reads as 0, which cleanupExpired never expires.
     */
    private fun loadReservations(ticketId: String): List<PendingSubmissionReservation> {
        return (preferences.getString(submissionsKey(ticketId), "").orEmpty().takeIf(String::isNotBlank)?.let { encoded ->
            val array = runCatching { JSONArray(encoded) }.getOrNull() ?: return emptyList()
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val signature = item.optString("signature").takeIf(String::isNotBlank) ?: continue
                    val reservationId = item.optString("clientMessageId").takeIf(String::isNotBlank) ?: continue
                    add(PendingSubmissionReservation(signature, reservationId, item.optLong("createdAtEpochMillis", 0L)))
                }
            }
        } ?: emptyList())
    }

    /**
     * Removes the key rather than storing an empty array; apply is asynchronous and reports no
     * failure.
     */
    private fun saveReservations(ticketId: String, reservations: List<PendingSubmissionReservation>) {
        val normalized = cleanupExpired(reservations)
        preferences.edit().apply {
            if (normalized.isEmpty()) remove(submissionsKey(ticketId))
            else putString(submissionsKey(ticketId), encodeReservations(normalized))
        }.apply()
    }

    private fun encodeReservations(reservations: List<PendingSubmissionReservation>): String {
        val array = JSONArray()
        reservations.forEach { reservation ->
            array.put(
                JSONObject()
                    .put("signature", reservation.signature)
                    .put("clientMessageId", reservation.clientMessageId)
                    .put("createdAtEpochMillis", reservation.createdAtEpochMillis),
            )
        }
        return array.toString()
    }

    /**
     * Fields are trimmed and null becomes empty, so null and blank inputs give the same signature.
     * Actor name must stay last because clearForOtherActor reads it after the final '|'.
     */
    private fun buildSubmissionSignature(
        ticketId: String,
        action: TicketActionType,
        body: String?,
        attachmentFingerprint: String?,
        actorUserId: String?,
        actorName: String?,
    ): String = listOf(
        ticketId,
        action.name,
        body?.trim().orEmpty(),
        attachmentFingerprint?.trim().orEmpty(),
        actorUserId?.trim().orEmpty(),
        actorName?.trim().orEmpty(),
    ).joinToString(separator = "|")

    /**
     * The id is a fixed prefix and the scope, followed by the hex SHA-256 of the '|'-joined
     * payload cut to 24 characters.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun buildClientMessageId(
        scope: String,
        payload: List<String>,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(payload.joinToString(separator = "|").toByteArray())
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
            .take(24)
        return "android-$scope-$digest"
    }

    /**
     * Actions with no stored actor never pass a non-blank filter.
     */
    private fun List<PendingAction>.filterByActor(actorName: String?): List<PendingAction> {
        val normalizedActorName = actorName?.trim().orEmpty()
        if (normalizedActorName.isBlank()) return this
        return filter { it.actorName?.trim()?.equals(normalizedActorName, ignoreCase = true) == true }
    }

    /**
     * Keeps reservations with no positive creation time and those no older than ten minutes: one
     * created at 10:00:00 is still kept at 10:10:00 and gone at 10:10:01.
     */
    private fun cleanupExpired(reservations: List<PendingSubmissionReservation>): List<PendingSubmissionReservation> {
        val now = System.currentTimeMillis()
        return reservations.filter { reservation ->
            reservation.createdAtEpochMillis <= 0L || now - reservation.createdAtEpochMillis <= SUBMISSION_RESERVATION_TTL_MILLIS
        }
    }

    private companion object {
        const val PREFS_NAME = "eads_pending_actions"
        const val SUBMISSION_RESERVATION_TTL_MILLIS = 10 * 60 * 1000L
        /**
         * Tolerance between the device and server times of one action, used by both time checks.
         */
        const val MATCH_WINDOW_MILLIS = 5 * 60 * 1000L
    }
}
