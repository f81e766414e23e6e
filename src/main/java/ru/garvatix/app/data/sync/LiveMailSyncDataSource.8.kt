/*
 * Turns a plain-text ticket snapshot into a description, history events, creation time, assignee
 * and status, and links snapshot attachments to those events. extractStructuredBody splits the
 * lines at the first timestamped history line and builds one event from each history line plus the
 * plain lines after it. Attachments are placed on events in two passes: first through the metadata
 * manifest, keyed by timestamp and body, then leftover files go to photo events that still have no
 * path. A status taken from the history text overrides the status implied by the last event.
 */
package ru.garvatix.app.data.sync

import android.util.Log
import org.json.JSONObject
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

class LiveMailSyncDataSource : MailSyncDataSource {
    /**
     * True if any cached ticket's description or any of its event bodies still has the raw subject
     * form; an empty map gives false.
     */
    private fun hasMalformedCachedTicketData(
        existingRouteTickets: Map<String, TicketSummary>,
    ): Boolean {
        return existingRouteTickets.values.any { ticket ->
            looksLikeRawTicketSubject(ticket.description) ||
                ticket.events.any { event -> looksLikeRawTicketSubject(event.body) }
        }
    }

    /**
     * Null or blank text gives false, and both the literal prefix check and the regex must pass.
     */
    private fun looksLikeRawTicketSubject(text: String?): Boolean {
        val value = text?.trim().orEmpty()
        return value.startsWith("[ЕАДС]") && RAW_SUBJECT_PREFIX.containsMatchIn(value)
    }

    private fun extractStructuredBody(
        raw: String,
        metadata: JSONObject,
        extractedAttachments: List<SavedAttachment>,
        preferLatestPhotoEvents: Boolean,
    ): SnapshotBody? {
        // Lines are trimmed and blank ones dropped, so the anchored HISTORY_LINE pattern still
        // matches lines that had surrounding spaces.
        val lines = raw.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return null
        // Lines before the first history line form the description; with no history line, every
        // line is description.
        val historyIndex = lines.indexOfFirst { HISTORY_LINE.matches(it) }
        val descriptionLines = if (historyIndex >= 0) lines.take(historyIndex) else lines
        val historyEvents = mutableListOf<TicketEvent>()
        var forcedStatus: TicketStatus? = null
        if (historyIndex >= 0) {
            var index = historyIndex
            // Each pass takes one history line plus the plain lines after it as a single event
            // body.
            while (index < lines.size) {
                val match = HISTORY_LINE.matchEntire(lines[index])
                if (match == null) {
                    index += 1
                    continue
                }
                val timestamp = match.groupValues[1]
                val body = buildString {
                    append(match.groupValues[2].trim())
                    var cursor = index + 1
                    // Continuation lines are joined with newlines, e.g. a history line with text
                    // "a" followed by a plain line "b" gives body "a\nb".
                    while (cursor < lines.size && !HISTORY_LINE.matches(lines[cursor])) {
                        append('\n').append(lines[cursor])
                        cursor += 1
                    }
                }.trim()
                forcedStatus = mergeStatusOverride(forcedStatus, statusFromHistoryLine(body))
                // The id includes the line index, so two events with the same timestamp get
                // different ids; spaces in the timestamp become underscores.
                parseHistoryEvent(body, timestamp, "snapshot-${timestamp.replace(' ', '_')}-$index")
                    ?.let(historyEvents::add)
                index = if (index + 1 >= lines.size) index + 1 else {
                    var next = index + 1
                    while (next < lines.size && !HISTORY_LINE.matches(lines[next])) next += 1
                    next
                }
            }
        }
        // Events get the paths that the snapshot manifest assigns to their timestamp and body.
        val attachmentsByKey = buildSnapshotAttachmentMap(
            metadata = metadata,
            extractedAttachments = extractedAttachments,
        )
        // Each key's queue is read from the front, so events with the same timestamp and body take
        // their paths in manifest order.
        val mappedSnapshotEvents = historyEvents.map { event ->
            val attachmentPath = snapshotAttachmentKey(event.timestamp, event.body)
                ?.let { key -> attachmentsByKey[key]?.removeFirstOrNull() }
            if (attachmentPath.isNullOrBlank()) event else event.copy(attachmentPath = attachmentPath)
        }
        val finalSnapshotEvents = attachRemainingSnapshotImages(
            events = mappedSnapshotEvents,
            extractedAttachments = extractedAttachments,
            preferLatestPhotoEvents = preferLatestPhotoEvents,
        )
        if (extractedAttachments.isNotEmpty() || metadata.has("snapshot_attachments")) {
            val photoEventsCount = finalSnapshotEvents.count(::isSnapshotPhotoComment)
            val photoEventsWithAttachment = finalSnapshotEvents.count {
                isSnapshotPhotoComment(it) && it.attachmentPath?.isNotBlank() == true
            }
            Log.i(
                TAG,
                "Structured body ticket=${metadata.optString("ticket_number")} " +
                    "photoEvents=$photoEventsCount photoWithPath=$photoEventsWithAttachment " +
                    "attachments=${extractedAttachments.size} preferLatest=$preferLatestPhotoEvents",
            )
        }
        // Creation time is the first dd.MM.yyyy HH:mm found in the description text only, not in
        // the history.
        val creationAt = FULL_DATE_TIME.find(descriptionLines.joinToString("\n").trim())?.value
        // Assignee comes from metadata owner_name, else the text before the fixed phrase in the
        // last TAKEN body, else the same from the last DONE body; blank results move on to the
        // next source.
        val assignedToName = metadata.optionalString("owner_name")
            ?: finalSnapshotEvents.lastOrNull { it.type == TicketEventType.TAKEN }
                ?.body
                ?.substringBefore(" принял заявку")
                ?.takeIf { it.isNotBlank() }
            ?: finalSnapshotEvents.lastOrNull { it.type == TicketEventType.DONE }
                ?.body
                ?.substringBefore(" устранил")
                ?.takeIf { it.isNotBlank() }
        // With no override, only the last event's type counts; any type other than DONE or TAKEN
        // gives a null status.
        val resolvedStatus = forcedStatus ?: when (finalSnapshotEvents.lastOrNull()?.type) {
            TicketEventType.DONE -> TicketStatus.DONE
            TicketEventType.TAKEN -> TicketStatus.IN_PROGRESS
            else -> null
        }
        // Text with neither history events nor a creation time is not treated as structured and
        // yields null.
        if (historyEvents.isEmpty() && creationAt == null) return null
        return SnapshotBody(
            descriptionLines.joinToString("\n").trim().ifBlank { raw },
            creationAt,
            metadata.optionalString("owner_user_id"),
            assignedToName,
            resolvedStatus,
            finalSnapshotEvents,
        )
    }

    // Gives the attachments that no event claimed to photo events that still have no attachment.
    private fun attachRemainingSnapshotImages(
        events: List<TicketEvent>,
        extractedAttachments: List<SavedAttachment>,
        preferLatestPhotoEvents: Boolean,
    ): List<TicketEvent> {
        if (events.isEmpty() || extractedAttachments.isEmpty()) return events
        // Paths already set by the manifest pass are left out, so one file does not land on two
        // events.
        val usedPaths = events.mapNotNull { it.attachmentPath?.takeIf(String::isNotBlank) }.toSet()
        val remainingPaths = ArrayDeque(
            extractedAttachments
                .map { it.path }
                .filter { it.isNotBlank() && it !in usedPaths },
        )
        if (remainingPaths.isEmpty()) return events
        val targetIndexes = events.indices
            .filter { index ->
                events[index].attachmentPath.isNullOrBlank() &&
                    isSnapshotPhotoComment(events[index])
            }
            .let { indexes -> if (preferLatestPhotoEvents) indexes.asReversed() else indexes }
        if (targetIndexes.isEmpty()) return events
        val attachmentsByIndex = buildMap {
            for (index in targetIndexes) {
                // When the leftover paths run out, the remaining targets keep no attachment.
                val path = remainingPaths.removeFirstOrNull() ?: continue
                put(index, path)
            }
        }
        return events.mapIndexed { index, event ->
            val attachmentPath = attachmentsByIndex[index] ?: return@mapIndexed event
            event.copy(attachmentPath = attachmentPath)
        }
    }

    private fun buildSnapshotAttachmentMap(
        metadata: JSONObject,
        extractedAttachments: List<SavedAttachment>,
    ): Map<String, ArrayDeque<String>> {
        // With no manifest the map is empty, and the extracted files can only be placed by
        // attachRemainingSnapshotImages.
        val snapshotManifest = metadata.optJSONArray("snapshot_attachments") ?: return emptyMap()
        if (extractedAttachments.isEmpty()) {
            Log.w(
                TAG,
                "Snapshot manifest есть, но extracted attachments пуст: ticket=${metadata.optString("ticket_number")}",
            )
            return emptyMap()
        }
        // Each extracted file can match at most one manifest entry because it is removed once
        // matched.
        val unusedAttachments = extractedAttachments.toMutableList()
        return buildMap {
            for (index in 0 until snapshotManifest.length()) {
                val item = snapshotManifest.optJSONObject(index) ?: continue
                val expectedName = normalizeAttachmentName(item.optString("attachment_name"))
                val matchingAttachment = unusedAttachments.firstOrNull { attachment ->
                    attachmentNameMatches(
                        expectedName,
                        normalizeAttachmentName(attachment.fileName),
                    )
                } ?: continue
                // The file is used up even when the entry's key turns out null; it then sits in no
                // queue, so the leftover pass may still give it to a photo event.
                unusedAttachments.remove(matchingAttachment)
                val key = snapshotAttachmentKey(
                    timestamp = item.optString("timestamp"),
                    body = item.optString("body"),
                ) ?: continue
                getOrPut(key) { ArrayDeque() }.addLast(matchingAttachment.path)
            }
        }.also {
            val mappedCount = it.values.sumOf { paths -> paths.size }
            // Warns when fewer entries were mapped than the manifest lists, e.g. four entries with
            // three matched files logs mapped=3.
            if (mappedCount != snapshotManifest.length()) {
                Log.w(
                    TAG,
                    "Snapshot attachment map неполный: ticket=${metadata.optString("ticket_number")} manifest=${snapshotManifest.length()} mapped=$mappedCount extracted=${extractedAttachments.size}",
                )
            }
        }
    }

    // Key that ties an event to a manifest entry; null when timestamp or body is blank.
    private fun snapshotAttachmentKey(timestamp: String, body: String): String? {
        // Trimming lets manifest values and event values that differ only in outer whitespace
        // produce the same key.
        val normalizedTimestamp = timestamp.trim()
        val normalizedBody = body.trim()
        if (normalizedTimestamp.isBlank() || normalizedBody.isBlank()) return null
        return "$normalizedTimestamp|$normalizedBody"
    }

    companion object {
        private const val TAG = "LiveMailSync"
        private val FULL_DATE_TIME = Regex("""\d{2}\.\d{2}\.\d{4} \d{2}:\d{2}""")
        /**
         * Group 1 is the dd.MM.yyyy HH:mm timestamp and group 2 is the text after " - "; the whole
         * line must have this shape.
         */
        private val HISTORY_LINE = Regex("""^(\d{2}\.\d{2}\.\d{4} \d{2}:\d{2}) - (.*)$""")
        /**
         * Matches the literal bracketed prefix followed by a bracketed code in one of three fixed
         * shapes.
         */
        private val RAW_SUBJECT_PREFIX = Regex("""\[ЕАДС\]\[(?:\d{10}\-00\d{7}?|\d{5}|[A-ZА-Я]{3}\-\d{4})\]""")
    }
}
