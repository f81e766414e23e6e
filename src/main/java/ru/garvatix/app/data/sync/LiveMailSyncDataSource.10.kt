/*
 * Merges mail-derived events into ticket summaries for mail sync and supplies the helpers that
 * merge relies on. mergeWith sorts the parsed events by instant, drops everything older than the
 * newest snapshot and removes duplicate message ids. If a snapshot survives, the ticket is rebuilt
 * from the parsed events; otherwise it is patched event by event. The other helpers normalise text
 * values, parse timestamps and subject lines, build ticket keys and compute UIDs. A companion
 * timestamp throttles access resolution and is shared by every instance.
 */
package ru.garvatix.app.data.sync

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.UIDFolder
import kotlin.math.max
import kotlin.text.Regex
import org.json.JSONObject
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketSummary

class LiveMailSyncDataSource : MailSyncDataSource {

    private fun mergeWith(
        ticket: TicketSummary,
        parsedEvents: List<ParsedMailEvent>,
    ): TicketSummary {
        // Both later helpers expect ascending instants, because compression works by position and
        // deduplication keeps the first occurrence.
        val sortedEvents = parsedEvents.sortedBy { parsedEvent -> parsedEvent.instant }
        val timeline = deduplicateParsedEvents(compressSnapshotTimeline(sortedEvents))
        // Only a surviving snapshot can carry embedded events, so this test chooses between a full
        // rebuild and an incremental patch.
        return if (timeline.any { parsedEvent -> parsedEvent.embeddedEvents.isNotEmpty() }) {
            // A snapshot carries the full event history, so the ticket is rebuilt from scratch.
            val rebuiltTicket = buildTickets(parsedEvents).first().copy(
                id = ticket.id,
                routeId = ticket.routeId
            )
            // The rebuilt events get attachment paths from the ticket's existing events through
            // applyAttachmentPaths.
            rebuiltTicket.copy(
                events = applyAttachmentPaths(rebuiltTicket.events, ticket.events)
            )
        } else {
            // No event in this branch has embedded events, so ifEmpty always turns each parsed
            // mail into exactly one TicketEvent keyed by its message id.
            val parsedTimelineEvents = timeline.flatMap { parsedEvent ->
                parsedEvent.embeddedEvents.ifEmpty {
                    listOf(
                        TicketEvent(
                            id = parsedEvent.messageId,
                            type = parsedEvent.eventType,
                            title = parsedEvent.eventType.title,
                            timestamp = formatTime(parsedEvent.instant),
                            description = parsedEvent.humanBody,
                            timestampEpochMillis = parsedEvent.instant.toEpochMilli(),
                            attachmentPath = parsedEvent.attachmentPath
                        )
                    )
                }
            }
            // associateBy keeps the last value for each id, so a parsed event replaces an existing
            // event with the same id. Events are ordered by time, then by type weight, then by id,
            // which makes the order deterministic.
            val events = (ticket.events + parsedTimelineEvents)
                .associateBy { event -> event.id }
                .values
                .sortedWith(
                    compareBy<TicketEvent> { event -> event.timestampEpochMillis }
                        .thenBy { event -> eventSortWeight(event.type) }
                        .thenBy { event -> event.id }
                )
            // Each event offers its explicit override or a status derived from its type. A null
            // result from mergeStatusOverride leaves the running status unchanged.
            val updatedStatus = timeline.fold(ticket.status) { current, parsedEvent ->
                mergeStatusOverride(
                    current,
                    parsedEvent.statusOverride ?: statusFromEventType(parsedEvent.eventType)
                ) ?: current
            }
            // A non-blank incoming owner field wins, and each field falls back to the existing
            // value on its own.
            val ownerBinding = mergeOwnerBinding(
                existingUserId = ticket.ownerUserId,
                existingName = ticket.ownerName,
                incoming = resolveOwnerBinding(timeline)
            )
            // firstNotNullOfOrNull takes the earliest event with a non-blank address, description
            // or createdAt override. The existing value is kept only when no event supplies one.
            ticket.copy(
                address = timeline.firstNotNullOfOrNull { parsedEvent ->
                    parsedEvent.address?.takeIf { value -> value.isNotBlank() }
                } ?: ticket.address,
                description = timeline.firstNotNullOfOrNull { parsedEvent ->
                    parsedEvent.description?.takeIf { value -> value.isNotBlank() }
                } ?: ticket.description,
                createdAt = timeline.firstNotNullOfOrNull { parsedEvent -> parsedEvent.createdAtOverride }
                    ?: ticket.createdAt,
                ownerUserId = ownerBinding.userId,
                ownerName = ownerBinding.name,
                status = updatedStatus,
                events = events
            )
        }
    }

    // Drops everything before the latest snapshot event.
    private fun compressSnapshotTimeline(sortedEvents: List<ParsedMailEvent>): List<ParsedMailEvent> {
        val latestSnapshotIndex = sortedEvents.indexOfLast { parsedEvent ->
            parsedEvent.embeddedEvents.isNotEmpty()
        }
        if (latestSnapshotIndex < 0) return sortedEvents

        // With snapshots at positions 1 and 3 of five events, the result holds positions 3 and 4.
        return buildList {
            add(sortedEvents[latestSnapshotIndex])
            addAll(sortedEvents.drop(latestSnapshotIndex + 1))
        }
    }

    private fun deduplicateParsedEvents(sortedEvents: List<ParsedMailEvent>): List<ParsedMailEvent> {
        // distinctBy keeps the first occurrence of each message id. The stable sort then keeps
        // equal instants in their input order.
        return sortedEvents
            .distinctBy { parsedEvent -> parsedEvent.messageId }
            .sortedBy { parsedEvent -> parsedEvent.instant }
    }

    @Throws(MessagingException::class)
    private fun maxUid(messages: List<Message>, uidFolder: UIDFolder, uidNext: Long): Long {
        val maxMessageUid = messages.maxOfOrNull(uidFolder::getUID) ?: 0L
        return max(maxMessageUid, uidNext - 1)
    }

    /**
     * Breaks ties between events with equal timestamps, so CREATED sorts before COMMENT and DONE
     * comes last. The when is exhaustive, so a new enum value forces an entry here.
     */
    internal fun eventSortWeight(type: TicketEventType): Int = when (type) {
        TicketEventType.CREATED -> 0
        TicketEventType.TAKEN -> 1
        TicketEventType.ARRIVED -> 2
        TicketEventType.TRANSFER_UK -> 3
        TicketEventType.TRANSFER_RSO -> 4
        TicketEventType.COMMENT -> 5
        TicketEventType.DONE -> 6
    }

    private fun canonicalTicketKey(
        routeId: String,
        ticketNumber: String,
        fallbackTicketId: String,
    ): String {
        // A ticket number that is blank after trimming falls back to the ticket id. Route "r1"
        // with number " 42 " gives "mail-r1-42".
        val normalizedNumber = ticketNumber.trim()
        return if (normalizedNumber.isNotBlank()) {
            "mail-$routeId-$normalizedNumber"
        } else {
            "mail-$fallbackTicketId"
        }
    }

    private fun resolveOwnerBinding(events: List<ParsedMailEvent>): OwnerBinding {
        // Picks the latest event that carries either an owner override or, for a TAKEN event only,
        // an actor. Explicit overrides take precedence over the actor fields. With no such event
        // both fields are null, and mergeOwnerBinding then keeps the existing owner.
        val ownerEvent = events.lastOrNull { parsedEvent ->
            !parsedEvent.ownerUserIdOverride.isNullOrBlank() ||
                !parsedEvent.ownerNameOverride.isNullOrBlank() ||
                (parsedEvent.eventType == TicketEventType.TAKEN &&
                    (!parsedEvent.actorId.isNullOrBlank() || !parsedEvent.actorName.isNullOrBlank()))
        } ?: return OwnerBinding(null, null)

        val resolvedUserId =
            ownerEvent.ownerUserIdOverride.toOptionalValue()
                ?: ownerEvent.takeIf { parsedEvent -> parsedEvent.eventType == TicketEventType.TAKEN }
                    ?.actorId
                    ?.toOptionalValue()
        val resolvedName =
            ownerEvent.ownerNameOverride.toOptionalValue()
                ?: ownerEvent.takeIf { parsedEvent -> parsedEvent.eventType == TicketEventType.TAKEN }
                    ?.actorName
                    ?.toOptionalValue()
        return OwnerBinding(userId = resolvedUserId, name = resolvedName)
    }

    private fun mergeOwnerBinding(
        existingUserId: String?,
        existingName: String?,
        incoming: OwnerBinding,
    ): OwnerBinding = OwnerBinding(
        userId = incoming.userId.toOptionalValue() ?: existingUserId.toOptionalValue(),
        name = incoming.name.toOptionalValue() ?: existingName.toOptionalValue(),
    )

    private fun JSONObject.optionalString(key: String): String? = optString(key).toOptionalValue()

    /**
     * Trims the value. Blank text and the literal text "null", in any case, become null, so every
     * caller treats all three as absent.
     */
    private fun String?.toOptionalValue(): String? = this
        ?.trim()
        ?.takeIf { value -> value.isNotBlank() && !value.equals("null", ignoreCase = true) }

    /**
     * The text is read as a day.month.year hours:minutes wall-clock time in the display zone. Any
     * parse failure yields 0 instead of throwing.
     */
    private fun parseHistoryTimestamp(timestamp: String): Long =
        runCatching {
            HISTORY_TIMESTAMP_FORMATTER.parse(timestamp, LocalDateTime::from)
                .atZone(DISPLAY_ZONE).toInstant().toEpochMilli()
        }.getOrDefault(0L)

    private fun parseSubjectFallback(subject: String): SubjectFallback? {
        // groupValues holds an empty string for the optional third group when it does not match,
        // which the blank check turns into a null body.
        val match = SUBJECT_FALLBACK.matchEntire(subject.trim()) ?: return null
        return SubjectFallback(
            eventType = match.groupValues[1],
            ticketNumber = match.groupValues[2],
            body = match.groupValues.getOrNull(3)?.trim()?.takeIf { value -> value.isNotBlank() }
        )
    }

    // Allows at most one access resolve attempt per minute.
    private fun shouldResolveAccess(): Boolean {
        val now = System.currentTimeMillis()
        // The timestamp lives in the companion, so the throttle applies across all instances. Its
        // initial 0 lets the first call through.
        if (now - lastAccessResolveAttemptAtMillis < 60_000L) {
            return false
        }
        lastAccessResolveAttemptAtMillis = now
        return true
    }

    private data class OwnerBinding(
        val userId: String?,
        val name: String?,
    )

    private data class AccessCandidate(
        val routes: List<MailRouteConfig>,
        val happenedAtEpochMillis: Long,
        val androidVersion: String,
        val canSendUk: Boolean?,
    )

    private companion object {
        private val DISPLAY_ZONE = ZoneId.of("Europe/Moscow")
        private val HISTORY_TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU"))
        /**
         * Group 1 is a letters-and-underscores event type and group 2 is the digits of the ticket
         * number. Group 3 is an optional trailing phrase used as the body. Matching ignores case.
         */
        private val SUBJECT_FALLBACK = Regex(
            "^\\s*([A-Za-z_]+)\\s+\\u2116\\s*(\\d+)\\s*(?:\\u0441\\u043e\\s+\\u0441\\u0442\\u0430\\u0442\\u0443\\u0441\\u043e\\u043c\\s*:?\\s*([^\\r\\n]+?))?\\s*$",
            setOf(RegexOption.IGNORE_CASE)
        )
        @Volatile
        private var lastAccessResolveAttemptAtMillis = 0L
    }
}
