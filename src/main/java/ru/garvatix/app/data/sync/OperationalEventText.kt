/*
 * Turns raw ticket message text into cleaned, typed ticket events. clean strips MIME encoding,
 * metadata blocks, technical subject lines and a repeated reporter prefix. normalizeCached uses
 * isFullTicket to split whole ticket dumps into per-entry events through history, keeps other
 * non-empty events as single events, and then passes everything through deduplicate. Times come
 * from "dd.MM.yyyy HH:mm" strings parsed by epochMillis, which returns 0 on failure.
 */
package ru.garvatix.app.data.sync

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

import javax.mail.internet.MimeUtility

import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.hasAudioAttachment

object OperationalEventText {
    fun clean(text: String): String {
        // If decoding throws, the raw text is kept, so clean does not fail on malformed encoded
        // words.
        var value = try {
            MimeUtility.decodeText(text)
        } catch (_: Throwable) {
            text
        }
        // The pattern is non-greedy and dot-all, so each metadata block is removed on its own even
        // across lines, and text between two blocks is kept.
        value = Regex("(?s)---EADS-META---.*?---/EADS-META---").replace(value, "")
        // Drop technical subject lines and undecoded MIME-encoded headers
        val lines = value.lines().filterNot {
            val line = it.trim()
            technicalSubject.containsMatchIn(line) || line.startsWith("=?")
        }
        // Collapse a repeated "<actor> сообщил:" prefix into a single one
        return lines.joinToString("\n").trim()
            .replace(Regex("^([^\\n:]+ сообщил:\\s*)\\1+"), "$1")
    }

    fun isFullTicket(text: String): Boolean {
        // Matches a line "Заявка" followed by a line "номер <token>", either at a line start or
        // right after "сообщил:".
        return Regex("(?im)(?:^|сообщил:\\s*)\\s*Заявка\\s*\\n\\s*номер\\s+\\S+").containsMatchIn(text)
    }

    fun normalizeCached(ticketId: String, events: List<TicketEvent>): List<TicketEvent> {
        val blocks = events.flatMap { event ->
            val cleaned = clean(event.body)
            if (isFullTicket(cleaned)) {
                val history = history(ticketId, cleaned)
                val attachment = event.attachmentPath?.takeIf { it.isNotBlank() }?.let {
                    val label = if (event.hasAudioAttachment()) "Аудио" else "Фото"
                    // The attachment becomes a separate event titled "Аудио" or "Фото". A
                    // non-positive stored time falls back to parsing the timestamp string.
                    listOf(event.copy(title = label, body = label, happenedAtEpochMillis = event.happenedAtEpochMillis.takeIf { value -> value > 0L } ?: epochMillis(event.timestamp)))
                }.orEmpty()
                history + attachment
            } else {
                // An event with neither text nor an attachment is dropped.
                if (cleaned.isBlank() && event.attachmentPath.isNullOrBlank()) {
                    emptyList()
                } else {
                    listOf(event.copy(title = cleaned, body = cleaned, happenedAtEpochMillis = event.happenedAtEpochMillis.takeIf { it > 0L } ?: epochMillis(event.timestamp)))
                }
            }
        }
        return deduplicate(blocks)
    }

    /**
     * A dated line whose text matches operationalBody starts a block. Following non-blank lines
     * are appended to it until the next dated line.
     */
    fun history(ticketId: String, content: String): List<TicketEvent> {
        val result = mutableListOf<TicketEvent>()
        var currentTimestamp: String? = null
        val currentLines = mutableListOf<String>()
        fun flush() {
            // Lines with no open operational block have no timestamp and are discarded here.
            val timestamp = currentTimestamp ?: return
            val body = currentLines.joinToString("\n").trim()
            result += TicketEvent(
                id = "$ticketId:content:${UUID.nameUUIDFromBytes("$timestamp|$body".toByteArray(Charsets.UTF_8))}",
                type = when {
                    body.endsWith(" принял заявку") -> TicketEventType.TAKEN
                    body.endsWith(" прибыл") -> TicketEventType.ARRIVED
                    body.endsWith(" устранил") -> TicketEventType.DONE
                    body.contains(" передал заявку в УК") -> TicketEventType.TRANSFER_UK
                    body.contains(" передал заявку в РСО") -> TicketEventType.TRANSFER_RSO
                    else -> TicketEventType.COMMENT
                },
                title = body,
                timestamp = timestamp,
                body = body,
                happenedAtEpochMillis = epochMillis(timestamp),
                sortOrder = result.size,
            )
            currentLines.clear()
        }
        clean(content).lines().forEach { raw ->
            val line = raw.trimEnd()
            val match = eventLine.find(line)
            if (match != null) {
                flush()
                val actual = match.groupValues[3]
                // A non-operational dated line clears the timestamp, so its continuation lines are
                // skipped as well.
                currentTimestamp = if (operationalBody.containsMatchIn(actual)) {
                    "${match.groupValues[1]} ${match.groupValues[2]}"
                } else {
                    null
                }
                if (currentTimestamp != null) currentLines += actual
            } else if (currentTimestamp != null && line.isNotBlank() && !line.contains("Диспетчер Бот")) {
                currentLines += line
            }
        }
        // The last block has no following dated line to trigger its flush.
        flush()
        return result
    }

    // Drops text events already represented by an attachment event, then removes exact duplicates
    fun deduplicate(events: List<TicketEvent>): List<TicketEvent> {
        val photos = events.filter { it.attachmentPath?.isNotBlank() == true }
        val filtered = events.filter { event ->
            event.attachmentPath?.isNotBlank() == true ||
                photos.none { photo ->
                    photo.type == event.type &&
                        photo.timestamp == event.timestamp &&
                        (
                            photo.body == event.body ||
                                photo.body.removeSuffix("\nФото").removeSuffix("\nАудио") == event.body
                            )
                }
        }
        // The attachment path is part of the key, so two attachments with identical text both
        // survive.
        return filtered.distinctBy { listOf(it.type.name, it.timestamp, it.body, it.attachmentPath.orEmpty()) }
    }

    /**
     * Group 1 is the date, group 2 the time and group 3 the rest of the line.
     */
    val eventLine = Regex("^(\\d{2}\\.\\d{2}\\.\\d{4})\\s+(\\d{2}:\\d{2})\\s+(.+)$")

    private val technicalSubject = Regex("(?i)^\\[(?:ЕАДС|EADS)]\\s*\\[")

    private val operationalBody = Regex(
        "(?i)(принял заявку|прибыл|устранил|сообщил:|передал заявку|новый статус заявки:)",
    )

    private fun epochMillis(timestamp: String): Long =
        try {
            // A new formatter is built on each call. Parsing uses the default time zone.
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).parse(timestamp)?.time ?: 0L
        } catch (_: Throwable) {
            0L
        }
}
