/*
 * Reads IMAP folders through JavaMail and turns ticket notification mail into ParsedMailEvent
 * values. readMessages compares the folder's UIDVALIDITY, UIDNEXT and message count with a
 * FolderSyncCursor loaded from cursorStore. It then picks what to fetch: a window of the newest
 * messages, the next archive page, a re-read of the archive already loaded, or only the UIDs above
 * the stored one. It returns them in a ReadPlan with a nextCursor for the following pass;
 * isSnapshot marks plans that carry a whole window rather than a delta. parseMessage reads each
 * message's subject, headers and body, merges the metadata and builds the event, or returns null
 * when the mail has no ticket metadata, known event type or ticket id.
 */
package ru.garvatix.app.data.sync

import android.util.Log
import java.util.Date
import javax.mail.Folder
import javax.mail.Message
import javax.mail.UIDFolder
import kotlin.math.max
import org.json.JSONObject
import ru.garvatix.app.data.local.FolderSyncCursor
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.model.TicketEventType

/**
 * cursorStore is the only state the class holds; readMessages only loads from it, by cursorKey.
 */
class LiveMailSyncDataSource(
    private val cursorStore: FolderSyncCursorStore
) : MailSyncDataSource {

    /**
     * Each field is taken from merged metadata first, then from values parsed out of the subject,
     * then from fixed defaults, so a mail with no metadata in its body can still yield an event.
     */
    private fun parseMessage(
        message: Message,
        route: MailRouteConfig
    ): ParsedMailEvent? {
        val subject = message.subject.orEmpty()
        val subjectFallback = parseSubjectFallback(subject)
        val headerMetadata: JSONObject = extractHeaderMetadata(message)
        // Without a Message-ID header the id is built from the message's sequence number in the
        // folder, e.g. "mail-17".
        val messageId = message.getHeader("Message-ID")?.firstOrNull()
            ?: "mail-${message.messageNumber}"
        // Mail counts as machine-generated only if the subject carries the "[ЕАДС]" tag or the
        // header metadata has a non-blank ticket_id; anything else is skipped before the body is
        // read.
        val hasMachineMetadata = subject.contains("[ЕАДС]") || headerMetadata.optString("ticket_id").isNotBlank()
        if (!hasMachineMetadata) {
            return null
        }

        // This type is read from the headers and subject only, before the body is merged in, and
        // decides just whether an attachment path is exposed.
        val eventTypeRaw = headerMetadata.optString("event_type").ifBlank { headerMetadata.optString("type") }
            .ifBlank { subjectFallback?.eventType.orEmpty() }
        val isSnapshotHeader = eventTypeRaw.trim().uppercase() == "SNAPSHOT"
        val rawBody = sanitizeTelegramArtifacts(extractText(message).trim())
        // Attachments are only looked for in multipart messages; a plain text message always has
        // none.
        val attachments = if (message.isMimeType("multipart/*")) extractAttachments(message, messageId) else emptyList()
        // Snapshot mail carries many attachments, so no single one is picked as the event's
        // picture.
        val presentationalAttachmentPath = if (isSnapshotHeader) null else attachments.firstOrNull()?.path

        // mergeMetadata combines the header JSON with metadata found in the body text; when it
        // returns null the message is dropped.
        val metadata = mergeMetadata(headerMetadata, rawBody) ?: return null

        // The type is read again from the merged metadata, so a type given in the body is used
        // here even when the header had none.
        val rawType = metadata.optString("event_type")
            .ifBlank { metadata.optString("type") }
            .ifBlank { subjectFallback?.eventType.orEmpty() }
        // A type that toTicketEventType does not map drops the whole message.
        val eventType = rawType.toTicketEventType() ?: return null
        val isSnapshotBody = rawType.trim().uppercase() == "SNAPSHOT"

        val rawTicketNumber = metadata.optString("ticket_id")
        // The ticket id tries ticket_id, then id, then the number parsed from the subject; a
        // message with none of these is dropped.
        val ticketId = rawTicketNumber.ifBlank { metadata.optString("id") }
            .ifBlank { subjectFallback?.ticketNumber.orEmpty() }
        if (ticketId.isBlank()) return null

        // The chain ends with ticketId, so ticketNumber is never blank past this point.
        val ticketNumber = metadata.optString("ticket_number")
            .ifBlank { metadata.optString("number") }
            .ifBlank { subjectFallback?.ticketNumber.orEmpty() }
            .ifBlank { ticketId }

        val actorId = metadata.optionalString("actor_id")
        // Actor name prefers actor_name, then actor, then owner_name.
        val actorName = metadata.optionalString("actor_name").takeIf { it != null }
            ?: metadata.optionalString("actor")
            ?: metadata.optionalString("owner_name")

        // Received date is preferred, then sent date; with neither, the current time is used.
        val receivedAt = (message.receivedDate ?: message.sentDate ?: Date()).toInstant()

        val headerDescription = metadata.optionalString("description")?.let { sanitizeTelegramArtifacts(it) }

        // The human-readable body is the text outside the metadata block, else the body parsed
        // from the subject, else the raw subject.
        val humanBody = stripMetadataBlock(rawBody).trim().ifBlank {
            subjectFallback?.body.orEmpty()
        }.ifBlank {
            message.subject.orEmpty()
        }.trim()

        // A description in the metadata is preferred over the mail body as the text to parse for
        // structured content.
        val structuredSource = headerDescription ?: humanBody.ifBlank { humanBody }
        // For non-snapshot mail the extractor is told to prefer the latest photo events.
        val structuredBody = if (structuredSource.isNotBlank() && shouldExtractStructuredBody(structuredSource, isSnapshotBody)) {
            extractStructuredBody(
                text = structuredSource,
                metadata = metadata,
                attachments = attachments,
                preferLatestPhotoEvents = !isSnapshotBody
            )
        } else {
            null
        }
        val latestEventBody = extractLatestStructuredEventBody(structuredBody, eventType)
        val statusFromStandaloneBody = statusFromStandaloneBody(headerDescription ?: humanBody)
        // A description is pulled from the text only for CREATED events outside snapshots, trying
        // the structured body, then the header description, then the human body, each with its
        // history tail removed.
        val extracted = if (isSnapshotBody || eventType != TicketEventType.CREATED) {
            null
        } else {
            structuredBody?.description?.takeIf { it.isNotBlank() }
                ?: headerDescription?.let { stripHistoryTail(it) }?.takeIf { it.isNotBlank() }
                ?: stripHistoryTail(humanBody).takeIf { it.isNotBlank() }
        }

        // Fallback event text built from the type, actor, attachment path and human body; it is
        // used only when neither the structured body nor the extracted description supplies one.
        val fallbackBody = fallbackEventBody(
            eventType =
                eventType,
            actorName =
                actorName,
            attachmentPath =
                presentationalAttachmentPath,
            fallbackBody =
                humanBody
        )

        // Only mail with attachments, or metadata that lists snapshot attachments, is logged, to
        // keep the log small.
        if (attachments.isNotEmpty() || metadata.has("snapshot_attachments")) {
            Log.i(LOG_TAG, "Разбор письма ticket=$ticketNumber type=$eventType snapshot=$isSnapshotBody attachments=${attachments.size} embedded=${structuredBody?.events?.size ?: 0} messageId=$messageId")
        }

        // The structured body wins over metadata for description, owner and status; status falls
        // back to one read from the standalone body text.
        return ParsedMailEvent(
            ticketId = ticketId,
            ticketNumber = ticketNumber,
            routeId = route.routeId,
            actorId = actorId,
            address = metadata.optionalString("address")?.let { sanitizeTelegramArtifacts(it) },
            description = structuredBody?.description
                ?: extracted
                ?: headerDescription?.let { stripHistoryTail(it) },
            eventType = eventType,
            actorName = actorName,
            eventBody = latestEventBody
                ?: extracted
                ?: fallbackBody,
            receivedAt = receivedAt,
            messageId = messageId.ifBlank { "mail-$ticketId-${receivedAt.toEpochMilli()}" },
            createdAt = structuredBody?.createdAt,
            ownerUserId = structuredBody?.ownerUserId ?: metadata.optionalString("owner_user_id"),
            ownerName = structuredBody?.ownerName ?: metadata.optionalString("owner_name"),
            status = structuredBody?.status ?: statusFromStandaloneBody,
            events = structuredBody?.events.orEmpty(),
            attachmentPath = presentationalAttachmentPath
        )
    }

    /**
     * Every return gives a ReadPlan; nextCursor is null when nothing should change in the stored
     * cursor.
     */
    private fun readMessages(
        folder: Folder,
        route: MailRouteConfig,
        cursorKey: String,
        hasCachedTicketsForRoute: Boolean,
        existingRouteTicketCount: Int,
        forceFullResync: Boolean,
        isArchive: Boolean,
        allowIncremental: Boolean
    ): ReadPlan {
        val messageCount = folder.messageCount
        // An empty folder gives an empty plan and no cursor, whatever the stored state.
        if (messageCount <= 0) {
            return ReadPlan(
                messages = emptyList(),
                isSnapshot = false,
                nextCursor = null,
                archiveLoadedCount = 0,
                archiveTotalCount = 0
            )
        }

        val uidFolder = folder as? UIDFolder
        if (uidFolder == null) {
            val rangeEnd = messageCount
            // Without UIDs only sequence numbers exist, so the newest messages are read as a
            // snapshot with no cursor; e.g. 300 messages in an active folder read 101..300, in an
            // archive 276..300.
            val rangeStart = if (isArchive) max(1, rangeEnd - ARCHIVE_PAGE_SIZE + 1) else max(1, rangeEnd - INITIAL_SYNC_WINDOW + 1)
            Log.d(LOG_TAG, "UIDFolder недоступен, читаем письма в диапазоне $rangeStart..$rangeEnd")
            return ReadPlan(
                messages = folder.getMessages(rangeStart, rangeEnd).toList(),
                isSnapshot = true,
                nextCursor = null,
                archiveLoadedCount = if (isArchive) (rangeEnd - rangeStart + 1) else 0,
                archiveTotalCount = if (isArchive) messageCount else 0
            )
        }

        val currentUidValidity = uidFolder.uidValidity
        val currentUidNext = uidFolder.uidNext
        val currentCursor = cursorStore.load(cursorKey)

        // With incremental reading off, an active folder always rereads its newest window and
        // records UIDNEXT - 1 as the last UID seen.
        if (!isArchive && !allowIncremental) {
            val rangeStart = max(1, messageCount - INITIAL_SYNC_WINDOW + 1)
            Log.d(LOG_TAG, "Полный sync активной папки ${route.folder}: $rangeStart..$messageCount")
            val messages = folder.getMessages(rangeStart, messageCount).toList()
            return ReadPlan(
                messages = messages,
                isSnapshot = true,
                nextCursor = FolderSyncCursor(
                    uidValidity = currentUidValidity,
                    lastUid = currentUidNext - 1L,
                    loadedCount = 0,
                    totalCount = messageCount
                ),
                archiveLoadedCount = 0,
                archiveTotalCount = 0
            )
        }

        if (isArchive) {
            // The stored count of loaded archive messages is clamped into 0..messageCount, so a
            // folder that shrank never yields a range past its end.
            val loadedCount = currentCursor?.loadedCount?.coerceIn(0, messageCount) ?: 0
            // No cursor, a changed UIDVALIDITY or a non-positive lastUid means earlier archive
            // progress cannot be trusted, so paging restarts from the newest end.
            val bootstrapMissing = currentCursor == null || currentCursor.uidValidity != currentUidValidity || currentCursor.lastUid <= 0L
            // Archive pages were loaded before but no tickets for this route are cached locally,
            // so those pages have to be read again.
            val mustHydrateExistingArchive = !hasCachedTicketsForRoute && loadedCount > 0

            if (bootstrapMissing) {
                val rangeEnd = messageCount
                // First archive page: with 10 messages this reads 1..10 and records 10 as loaded;
                // with 100 it reads 76..100 and records 25.
                val rangeStart = max(1, messageCount - ARCHIVE_PAGE_SIZE + 1)
                val nextLoadedCount = rangeEnd - rangeStart + 1

                return ReadPlan(
                    messages = folder.getMessages(rangeStart, rangeEnd).toList(),
                    isSnapshot = true,
                    nextCursor = FolderSyncCursor(
                        uidValidity = currentUidValidity,
                        lastUid = currentUidNext - 1L,
                        loadedCount = nextLoadedCount,
                        totalCount = rangeEnd
                    ),
                    archiveLoadedCount = nextLoadedCount,
                    archiveTotalCount = messageCount
                )
            }

            // Если локальные заявки есть и повторная гидратация не нужна (или архив ещё не читался) —
            // читаем следующую страницу архива. Иначе перечитываем уже загруженный кусок архива.
            if (hasCachedTicketsForRoute && !mustHydrateExistingArchive || loadedCount <= 0) {
                // Archive pages are counted from the newest end of the last pass. With 100 messages
                // and 25 already loaded, this reads 51..75 and records 50 as loaded; messages that
                // arrived since (past the stored total) are read with the page. The last page is
                // clamped to start at 1, so loadedCount ends up equal to messageCount.
                return if (loadedCount < messageCount) {
                    // If the stored total is larger than the current count, e.g. after deletions,
                    // the arrived count is clamped to 0 rather than going negative.
                    val arrivedCount = (messageCount - (currentCursor?.totalCount ?: messageCount)).coerceAtLeast(0)
                    val rangeEnd = messageCount - arrivedCount - loadedCount
                    val rangeStart = max(1, rangeEnd - ARCHIVE_PAGE_SIZE + 1)
                    val nextLoadedCount = messageCount - rangeStart + 1

                    ReadPlan(
                        messages = folder.getMessages(rangeStart, rangeEnd).toList() +
                            folder.getMessages(messageCount - arrivedCount + 1, messageCount).toList(),
                        isSnapshot = false,
                        nextCursor = FolderSyncCursor(
                            uidValidity = currentUidValidity,
                            lastUid = currentUidNext - 1L,
                            loadedCount = nextLoadedCount,
                            totalCount = messageCount
                        ),
                        archiveLoadedCount = nextLoadedCount,
                        archiveTotalCount = messageCount
                    )
                } else {
                    // The whole archive is loaded, so nothing is read; a cursor is returned only
                    // when its counts or UIDVALIDITY differ from the folder, otherwise nextCursor
                    // is null.
                    ReadPlan(
                        messages = emptyList(),
                        isSnapshot = false,
                        nextCursor = currentCursor?.takeIf { it.loadedCount != messageCount || it.totalCount != messageCount || it.uidValidity != currentUidValidity }?.copy(
                            uidValidity = currentUidValidity,
                            loadedCount = messageCount,
                            totalCount = messageCount
                        ),
                        archiveLoadedCount = messageCount,
                        archiveTotalCount = messageCount
                    )
                }
            }

            val rangeEnd = messageCount
            // Re-hydration re-reads the newest loadedCount messages as a snapshot; e.g. 100
            // messages with 50 loaded read 51..100 and keep loadedCount at 50.
            val rangeStart = max(1, messageCount - loadedCount + 1)
            Log.d(
                LOG_TAG,
                "Повторно гидратируем архив ${route.archiveFolder}: localTickets=$existingRouteTicketCount, loaded=$loadedCount"
            )
            return ReadPlan(
                messages = folder.getMessages(rangeStart, rangeEnd).toList(),
                isSnapshot = true,
                nextCursor = FolderSyncCursor(
                    uidValidity = currentUidValidity,
                    lastUid = currentUidNext - 1L,
                    loadedCount = loadedCount,
                    totalCount = rangeEnd
                ),
                archiveLoadedCount = loadedCount,
                archiveTotalCount = messageCount
            )
        }

        // An active folder is reread in full when there is no usable cursor, no cached tickets, a
        // forced resync, a new UIDVALIDITY or a changed message count. So the UID path below runs
        // only when the count equals the stored total.
        val needsBootstrap = currentCursor == null ||
            !hasCachedTicketsForRoute ||
            forceFullResync ||
            currentCursor.uidValidity != currentUidValidity ||
            currentCursor.lastUid <= 0L ||
            currentCursor.totalCount != messageCount

        if (needsBootstrap) {
            Log.d(LOG_TAG, "Делаем полный sync папки ${route.folder}: uidValidity=$currentUidValidity")
            val rangeStart = max(1, messageCount - INITIAL_SYNC_WINDOW + 1)
            val messages = folder.getMessages(rangeStart, messageCount).toList()
            // The stored last UID comes from maxUid over the messages just read and the current
            // UIDNEXT.
            val highestParsedUid = maxUid(messages, uidFolder, currentUidNext)
            return ReadPlan(
                messages = messages,
                isSnapshot = true,
                nextCursor = FolderSyncCursor(
                    uidValidity = currentUidValidity,
                    lastUid = highestParsedUid,
                    totalCount = messageCount
                ),
                archiveLoadedCount = 0,
                archiveTotalCount = 0
            )
        }
        // Gives the code below a non-null cursor; needsBootstrap has already routed a null cursor
        // to the full read.
        val cursor = currentCursor ?: return ReadPlan(
            messages = emptyList(),
            isSnapshot = true,
            nextCursor = null,
            archiveLoadedCount = 0,
            archiveTotalCount = 0
        )

        // UIDs above the stored one up to UIDNEXT - 1; e.g. lastUid 40 and UIDNEXT 46 read UIDs
        // 41..45.
        val startUid = cursor.lastUid + 1L
        val endUid = currentUidNext - 1L
        // No UID has been assigned since the last pass, so nothing is read and the stored cursor
        // is left unchanged.
        if (endUid < startUid) {
            Log.d(LOG_TAG, "Новых UID нет в папке ${route.folder}: lastUid=${cursor.lastUid}")
            return ReadPlan(
                messages = emptyList(),
                isSnapshot = false,
                nextCursor = null,
                archiveLoadedCount = 0,
                archiveTotalCount = 0
            )
        }
        Log.d(LOG_TAG, "Инкрементальный sync папки ${route.folder}: UID $startUid..$endUid")
        // A null result from getMessagesByUID is treated as no messages.
        val messages = uidFolder.getMessagesByUID(startUid, endUid)?.toList().orEmpty()
        return ReadPlan(
            messages = messages,
            isSnapshot = false,
            nextCursor = FolderSyncCursor(
                uidValidity = currentUidValidity,
                lastUid = endUid,
                totalCount = messageCount
            ),
            archiveLoadedCount = 0,
            archiveTotalCount = 0
        )
    }

    companion object {
        private const val LOG_TAG = "LiveMailSync"
        /**
         * Number of newest messages read on any full sync of an active folder, and on folders
         * without UID support.
         */
        private const val INITIAL_SYNC_WINDOW = 200
        /**
         * Number of messages read per archive page, counted back from the newest end.
         */
        private const val ARCHIVE_PAGE_SIZE = 25
    }
}
