/*
 * Turns IMAP mail into the app's sync data: it pulls readable text and image attachments out of
 * MIME parts, saves the images under the app's files directory, and builds route, user and ticket
 * summaries into a SyncPayload. Text extraction walks a multipart tree and keeps the first
 * non-blank child, while attachment extraction walks the same tree and saves every image it
 * accepts. Saved attachment paths are copied onto matching events by a key made from type, trimmed
 * timestamp and trimmed body. prefetchMessageMetadata asks the folder to fetch envelopes, content
 * info and the listed headers for a whole batch of messages in one call.
 */
package ru.garvatix.app.data.sync

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Locale
import javax.mail.FetchProfile
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.MimeUtility
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRouteAccess

class LiveMailSyncDataSource(
    private val context: Context,
    private val archiveSelectionStore: ArchiveSelectionStore,
) : MailSyncDataSource {
    private companion object {
        /**
         * Strips HTML crudely: each bracketed tag becomes a space, then HTML_SPACE collapses the
         * resulting runs of whitespace into one space.
         */
        private val HTML_TAGS = Regex("<[^>]+>")
        private val HTML_SPACE = Regex("\\s+")
    }

    /**
     * Fills in missing attachment paths from candidates that share a key; for example, a candidate
     * with timestamp " 10:00 ", body "hi" and path "/a.jpg" has key "TYPE|10:00|hi", and an event
     * with the same trimmed values but no path gets "/a.jpg". When keys repeat, toMap keeps the
     * last candidate's path.
     */
    private fun applyAttachmentPaths(
        events: List<TicketEvent>,
        attachmentCandidates: List<TicketEvent>,
    ): List<TicketEvent> {
        if (events.isEmpty() || attachmentCandidates.isEmpty()) return events
        val attachmentByKey = attachmentCandidates.mapNotNull { candidate ->
            val path = candidate.attachmentPath?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            attachmentKey(candidate)?.let { it to path }
        }.toMap()
        if (attachmentByKey.isEmpty()) return events
        return events.map { event ->
            if (!event.attachmentPath.isNullOrBlank()) return@map event
            val key = attachmentKey(event)
            val path = key?.let { attachmentByKey[it] }
            if (path.isNullOrBlank()) event else event.copy(attachmentPath = path)
        }
    }

    private fun attachmentKey(event: TicketEvent): String? {
        val normalizedBody = event.body.trim()
        val normalizedTimestamp = event.timestamp.trim()
        // A blank body or timestamp gives no key, so such events are never matched.
        if (normalizedBody.isBlank() || normalizedTimestamp.isBlank()) return null
        return "${event.type.name}|$normalizedTimestamp|$normalizedBody"
    }

    /**
     * Builds tickets from the parsed events only to gather the ids of their events; duplicate ids
     * collapse in the set.
     */
    private fun collectNotificationEventIds(parsedEvents: List<ParsedMailEvent>): Set<String> {
        return buildTickets(parsedEvents)
            .flatMap { it.events }
            .map { it.id }
            .toSet()
    }

    private fun mergeWithFallback(
        liveTickets: List<TicketSummary>,
        effectiveConnection: MailConnectionConfig,
        profileNameOverride: String? = null,
    ): SyncPayload {
        // When routes repeat a routeId, only the first one is kept, so each summary and access has
        // a unique route id.
        val routes = effectiveConnection.routes.distinctBy { it.routeId }
        val routeSummaries = routes.map { routeConfig ->
            val archiveState = archiveSelectionStore.load(routeConfig.routeId)
            RouteSummary(
                id = routeConfig.routeId,
                companyId = routeConfig.companyName.ifBlank { currentCompany().id },
                title = displayTitle(routeConfig),
                description = displayDescription(routeConfig),
                accessRole = AccessRole.MEMBER,
                loadedTicketCount = archiveState.loadedCount,
                totalTicketCount = archiveState.totalCount,
            )
        }
        // Each route gets the same MEMBER access for the current user.
        val accesses = routeSummaries.map { route ->
            UserRouteAccess(currentUser(profileNameOverride).id, route.id, AccessRole.MEMBER)
        }
        return SyncPayload(
            currentCompany(),
            currentUser(profileNameOverride),
            listOf(currentUser(profileNameOverride)),
            routeSummaries,
            accesses,
            liveTickets.sortedByDescending { it.updatedAt },
        )
    }

    /**
     * An empty result still carries the current time and the given source name.
     */
    private fun emptyResult(sourceName: String): SyncResult =
        SyncResult(emptyPayload(), System.currentTimeMillis(), sourceName)

    private fun emptyPayload(): SyncPayload =
        SyncPayload(
            currentCompany(),
            currentUser(),
            listOf(currentUser()),
            emptyList(),
            emptyList(),
            emptyList(),
        )

    /**
     * Plain text is returned unchanged, HTML is flattened to spaced text, multipart returns the
     * first child whose text is not blank, and an embedded message is read recursively; any other
     * type gives an empty string.
     */
    private fun extractText(part: Part): String =
        when {
            part.isMimeType("text/plain") -> part.content?.toString().orEmpty()
            part.isMimeType("text/html") -> part.content?.toString().orEmpty()
                .replace(HTML_TAGS, " ")
                .replace(HTML_SPACE, " ")
            part.isMimeType("multipart/*") -> {
                val multipart = part.content as? Multipart ?: return ""
                (0 until multipart.count)
                    .map { index -> extractText(multipart.getBodyPart(index)) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
            }
            part.isMimeType("message/rfc822") -> extractText(part.content as Part)
            else -> ""
        }

    /**
     * Saves every accepted image part to filesDir/mail_attachments as
     * "<messageId>_<counter>_<name>".
     */
    private fun extractAttachments(part: Part, messageId: String): List<SavedAttachment> {
        val attachmentsDir = File(context.filesDir, "mail_attachments").apply { mkdirs() }
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "<a@b>" turns into "_a_b_".
        val safeMessageId = messageId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The counter is shared by every recursive call, so each saved image in one message gets
        // its own index.
        var counter = 0

        fun extract(current: Part): List<SavedAttachment> =
            when {
                current.isMimeType("multipart/*") -> {
                    val multipart = current.content as? Multipart ?: return emptyList()
                    (0 until multipart.count).flatMap { index ->
                        extract(multipart.getBodyPart(index))
                    }
                }
                current.isMimeType("image/*") -> {
                    val disposition = current.disposition?.lowercase(Locale.ROOT)
                    // A missing disposition is accepted; any disposition other than attachment or
                    // inline skips the part.
                    if (disposition != null && disposition != Part.ATTACHMENT && disposition != Part.INLINE) {
                        emptyList()
                    } else {
                        // A read failure or an empty body skips only this part; the counter is not
                        // advanced for it.
                        val bytes = runCatching { current.inputStream.use { it.readBytes() } }.getOrNull()
                            ?: return emptyList()
                        if (bytes.isEmpty()) return emptyList()
                        // Parameters after ';' are dropped; any image type other than png or webp
                        // is saved with a jpg extension.
                        val contentType = current.contentType.substringBefore(';').lowercase(Locale.ROOT)
                        val extension = when (contentType) {
                            "image/png" -> "png"
                            "image/webp" -> "webp"
                            else -> "jpg"
                        }
                        counter += 1
                        // The header name is decoded and any leading path is dropped; if nothing
                        // is left, "image-N.ext" is used.
                        val rawName = decodeHeaderValue(current.fileName)?.substringAfterLast('/')?.trim()
                            ?.takeIf(String::isNotBlank)
                            ?: "image-$counter.$extension"
                        val sanitizedName = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_")
                            .ifBlank { "image-$counter.$extension" }
                        // writeBytes replaces any existing file of the same name; the returned
                        // fileName keeps the unsanitized name, while the file on disk uses the
                        // sanitized one.
                        val targetFile = File(attachmentsDir, "${safeMessageId}_${counter}_${sanitizedName}")
                        targetFile.writeBytes(bytes)
                        listOf(
                            SavedAttachment(
                                fileName = rawName,
                                localPath = targetFile.absolutePath,
                            )
                        )
                    }
                }
                else -> emptyList()
            }

        return extract(part)
    }

    private fun closeQuietly(store: Store) {
        // Errors from checking or closing the store are swallowed.
        runCatching {
            if (store.isConnected) {
                store.close()
            }
        }
    }

    private fun decodeHeaderValue(value: String?): String? {
        val raw = value?.trim()?.takeIf(String::isNotBlank) ?: return null
        // Blank input gives null; if decoding fails, the trimmed raw value is returned.
        return runCatching { MimeUtility.decodeText(raw) }.getOrDefault(raw)
    }

    /**
     * Numbers are truncated before the test, so 2.5 gives true and 0.5 gives false; strings match
     * a few yes/no tokens in any case, and everything else is null.
     */
    private fun parseOptionalBoolean(value: Any?): Boolean? =
        when (value) {
            null -> null
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "1", "true", "y", "yes" -> true
                "0", "false", "n", "no" -> false
                else -> null
            }
            else -> null
        }

    private fun prefetchMessageMetadata(
        folder: Folder,
        messages: List<Message>,
    ) {
        if (messages.isEmpty()) return
        val profile = FetchProfile().apply {
            add(FetchProfile.Item.ENVELOPE)
            add(FetchProfile.Item.CONTENT_INFO)
            add("Message-ID")
            add("X-EADS-Ticket-Id")
            add("X-EADS-Ticket-Number")
            add("X-EADS-Event-Type")
            add("X-EADS-Route-Id")
            add("X-EADS-Actor-Id")
            add("X-EADS-Actor-Name")
            add("X-EADS-Address")
            add("X-EADS-Description")
            // UIDs are requested only from folders that support them.
            if (folder is UIDFolder) {
                add(UIDFolder.FetchProfileItem.UID)
            }
        }
        // A failed prefetch is logged as a warning and not rethrown, so the caller carries on
        // without the prefetched data.
        runCatching { folder.fetch(messages.toTypedArray(), profile) }
            .onFailure { error ->
                Log.w("LiveMailSync", "Не удалось предзагрузить заголовки IMAP: ${error.message}")
            }
    }
}
