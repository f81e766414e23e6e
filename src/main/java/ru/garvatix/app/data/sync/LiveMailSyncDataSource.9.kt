/*
 * Turns history lines from ticket mail into typed ticket events and statuses, and merges newly
 * parsed mail events into tickets already stored. Before stored data is relied on, the
 * parser-version check can wipe tickets, per-route sync cursors and archive selections. History
 * text is classified by fixed suffixes and prefixes, and separate helpers map that text to
 * statuses, with DONE never replaced once reached. Stored tickets are loaded grouped by route and
 * id, with their events sorted by time. Parsed events are then grouped by a canonical ticket key
 * and either built into new tickets or merged into existing ones.
 */
package ru.garvatix.app.data.sync

import java.time.Instant
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.toDomain
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

class LiveMailSyncDataSource(
    private val connection: MailConnectionConfig,
    private val cursorStore: FolderSyncCursorStore,
    private val archiveSelectionStore: ArchiveSelectionStore
) : MailSyncDataSource {
    companion object {
        private const val ACTIVE_PARSER_VERSION = 11
        private const val PREF_ACTIVE_PARSER_VERSION = "active_parser_version"
    }

    // Wipes stored tickets and sync cursors when they were produced by an older parser version.
    private fun ensureActiveParserVersion() {
        val preferences = getParserVersionPrefs()
        val storedVersion = preferences.getInt(PREF_ACTIVE_PARSER_VERSION, 0)
        // A missing preference reads as 0, so a first run always wipes. A stored value of 11 or
        // higher returns without touching anything.
        if (storedVersion >= ACTIVE_PARSER_VERSION) return

        getDao().clearAllData()
        // distinct() makes a route listed twice get cleared only once. For route "r1", both the
        // "r1" cursor and the "r1::archive" cursor are dropped.
        connection.routes.map { it.routeId }.distinct().forEach { routeId ->
            cursorStore.clear(routeId)
            cursorStore.clear(routeId + "::archive")
            archiveSelectionStore.clear(routeId)
        }
        // The new version is saved only after the wipe, so each version bump wipes just once.
        // apply() writes asynchronously.
        preferences.edit()
            .putInt(PREF_ACTIVE_PARSER_VERSION, ACTIVE_PARSER_VERSION)
            .apply()
    }

    private fun TicketEventType.getTitle(): String = when (this) {
        TicketEventType.CREATED -> "Создана"
        TicketEventType.TAKEN -> "Принял"
        TicketEventType.ARRIVED -> "Прибыл"
        TicketEventType.TRANSFER_UK -> "Передано в УК"
        TicketEventType.TRANSFER_RSO -> "Передано в РСО"
        TicketEventType.DONE -> "Устранено"
        TicketEventType.COMMENT -> "Комментарий"
    }

    private fun formatTime(instant: Instant): String {
        return DATE_TIME_FORMATTER.format(
            instant.atZone(DISPLAY_ZONE)
        )
    }

    private fun parseHistoryEvent(
        rawBody: String,
        timestamp: String,
        eventId: String
    ): TicketEvent? {
        // The first matching branch wins and the suffix checks come before the comment check. So a
        // comment whose text happens to end with " прибыл" is typed ARRIVED, not COMMENT.
        // Unrecognised lines yield null.
        return when {
            rawBody.endsWith(" принял заявку") -> TicketEvent(
                id = eventId,
                type = TicketEventType.TAKEN,
                title = TicketEventType.TAKEN.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            rawBody.endsWith(" прибыл") -> TicketEvent(
                id = eventId,
                type = TicketEventType.ARRIVED,
                title = TicketEventType.ARRIVED.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            rawBody.endsWith(" передал заявку в УК") -> TicketEvent(
                id = eventId,
                type = TicketEventType.TRANSFER_UK,
                title = TicketEventType.TRANSFER_UK.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            rawBody.endsWith(" передал заявку в РСО") -> TicketEvent(
                id = eventId,
                type = TicketEventType.TRANSFER_RSO,
                title = TicketEventType.TRANSFER_RSO.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            rawBody.endsWith(" устранил") -> TicketEvent(
                id = eventId,
                type = TicketEventType.DONE,
                title = TicketEventType.DONE.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            rawBody.contains(" сообщил:") || rawBody.startsWith("Диспетчер сообщил:") -> TicketEvent(
                id = eventId,
                type = TicketEventType.COMMENT,
                title = TicketEventType.COMMENT.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            // Status-change lines are stored as COMMENT events. Their status effect comes from the
            // status helpers below, not from the event type.
            rawBody.startsWith("Новый статус заявки:") -> TicketEvent(
                id = eventId,
                type = TicketEventType.COMMENT,
                title = TicketEventType.COMMENT.getTitle(),
                time = timestamp,
                body = rawBody,
                timestampEpochMillis = parseHistoryTimestamp(timestamp)
            )

            else -> null
        }
    }

    private fun statusFromHistoryLine(rawBody: String): TicketStatus? {
        // Lowercasing applies only to the status-line check. The suffix checks below compare the
        // original text, so they are case-sensitive.
        val normalizedBody = rawBody.lowercase()
        return when {
            normalizedBody.contains("новый статус заявки:") &&
                (normalizedBody.contains("закрыта") ||
                    normalizedBody.contains("устранена") ||
                    normalizedBody.contains("устранено")) -> TicketStatus.DONE
            rawBody.endsWith(" устранил") -> TicketStatus.DONE
            // Comment lines and unmatched lines fall through to null, which leaves the current
            // status unchanged when passed to mergeStatusOverride.
            rawBody.endsWith(" принял заявку") ||
                rawBody.endsWith(" прибыл") ||
                rawBody.endsWith(" передал заявку в УК") ||
                rawBody.endsWith(" передал заявку в РСО") -> TicketStatus.IN_PROGRESS
            else -> null
        }
    }

    private fun statusFromStandaloneBody(rawBody: String): TicketStatus? {
        val normalizedBody = rawBody.lowercase()
        // Checks run in order, so a body containing both a closed keyword and "новая" resolves to
        // DONE.
        return when {
            normalizedBody.contains("новый статус заявки:") &&
                (normalizedBody.contains("закрыта") ||
                    normalizedBody.contains("устранена") ||
                    normalizedBody.contains("устранено")) -> TicketStatus.DONE
            normalizedBody.contains("новый статус заявки:") &&
                normalizedBody.contains("в работе") -> TicketStatus.IN_PROGRESS
            normalizedBody.contains("новый статус заявки:") &&
                normalizedBody.contains("новая") -> TicketStatus.NEW
            else -> null
        }
    }

    /**
     * DONE is terminal and null means no change. Any other pair takes the newer value, so a ticket
     * can move from IN_PROGRESS back to NEW.
     */
    private fun mergeStatusOverride(current: TicketStatus, next: TicketStatus?): TicketStatus {
        if (next == null) return current
        if (current == TicketStatus.DONE) return current
        return next
    }

    /**
     * Every event type except CREATED and DONE, including COMMENT, counts as in progress.
     */
    private fun statusFromEventType(eventType: TicketEventType): TicketStatus = when (eventType) {
        TicketEventType.CREATED -> TicketStatus.NEW
        TicketEventType.DONE -> TicketStatus.DONE
        TicketEventType.TAKEN,
        TicketEventType.ARRIVED,
        TicketEventType.TRANSFER_UK,
        TicketEventType.TRANSFER_RSO,
        TicketEventType.COMMENT -> TicketStatus.IN_PROGRESS
    }

    /**
     * Keeps only the last path segment for either separator, then trims and lowercases. For
     * example, "C:\dir\Photo.JPG" becomes "photo.jpg". A null decode result becomes "".
     */
    private fun normalizeAttachmentName(fileName: String): String {
        return decodeHeaderValue(fileName)
            ?.substringAfterLast('\\')
            ?.substringAfterLast('/')
            ?.trim()
            ?.lowercase()
            ?: ""
    }

    private fun attachmentNameMatches(expected: String, actual: String): Boolean {
        // Because blank names never match, two attachments whose names both normalise to "" are
        // not paired.
        if (expected.isBlank() || actual.isBlank()) return false
        // A suffix match in either direction counts. For example, "img_photo.jpg" and "photo.jpg"
        // match.
        return expected == actual ||
            expected.endsWith(actual) ||
            actual.endsWith(expected)
    }

    private fun isSnapshotPhotoComment(event: TicketEvent): Boolean {
        if (event.type != TicketEventType.COMMENT) return false
        // The body is trimmed first, so surrounding whitespace does not stop an exact match.
        val normalized =  event.body.trim()
        return normalized == "Фото" || normalized.endsWith(" сообщил: Фото")
    }

    private fun loadExistingTicketsByRoute(): MutableMap<String, MutableMap<String, TicketSummary>> {
        val eventEntitiesByTicketId = getDao().getTicketEvents().groupBy { it.ticketId }
        // Events with no timestamp sort last because of Long.MAX_VALUE. sortedBy is stable, so
        // their stored order is kept.
        val eventsByTicketId = eventEntitiesByTicketId.mapValues { (_, entities) ->
            entities
                .sortedBy { it.timestampEpochMillis ?: Long.MAX_VALUE }
                .map { it.toDomain() }
        }

        // Tickets with no events get an empty list. Both map levels are mutable so callers can
        // update routes and tickets in place.
        return getDao().getTickets()
            .map { it.toDomain(eventsByTicketId[it.id].orEmpty()) }
            .groupBy { it.routeId }
            .mapValues { (_, tickets) -> tickets.associateBy { it.id }.toMutableMap() }
            .toMutableMap()
    }

    private fun mergeIncrementalTickets(
        existingTickets: Map<String, TicketSummary>,
        parsedEvents: List<ParsedMailEvent>
    ): Map<String, TicketSummary> {
        // Stored ids carry a "mail-" prefix, which is stripped so the keys line up with parsed
        // ticket ids. A LinkedHashMap keeps stored tickets in order, and new tickets are appended
        // after them.
        val merged = existingTickets.values.associateByTo(LinkedHashMap()) { ticket ->
            canonicalTicketKey(ticket.routeId, ticket.number, ticket.id.removePrefix("mail-"))
        }
        parsedEvents
            .groupBy { canonicalTicketKey(it.routeId, it.ticketNumber, it.ticketId) }
            .values
            .forEach { ticketEvents ->
                val sortedEvents = deduplicateParsedEvents(ticketEvents.sortedBy { it.sourceTimestampEpochMillis })
                val firstEvent = sortedEvents.first()
                // This recomputes the group's own key, since every event in the group shares it.
                val ticketKey = canonicalTicketKey(firstEvent.routeId, firstEvent.ticketNumber, firstEvent.ticketId)
                val existing = merged[ticketKey]
                merged[ticketKey] = if (existing == null) {
                    buildTickets(sortedEvents).first()
                } else {
                    existing.mergeWith(sortedEvents)
                }
            }
        // The result holds every stored ticket, including those with no new events, as well as the
        // newly built ones.
        return merged
    }

}
