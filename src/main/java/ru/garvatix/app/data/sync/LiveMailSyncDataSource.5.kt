/*
 * Builds outgoing request mail and turns incoming mail into ticket summaries and profile-name
 * updates. createOutboundMimeMessage takes the selected account from accountStore and writes a
 * MIME message with X-EADS headers, a UTF-8 text body and any attachment files that exist. On the
 * incoming side, each message's text is flattened from its parts, and its metadata is read from
 * X-EADS headers merged with an <eads-metadata> JSON block in the body. buildTickets groups parsed
 * events by canonical key, orders and dedupes them, then derives each summary's status, owner,
 * description and timeline; buildDerivedEvents produces that timeline. Dates are formatted through
 * a per-thread SimpleDateFormat.
 */
package ru.garvatix.app.data.sync

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import javax.mail.Flags
import javax.mail.Message
import javax.mail.Message.RecipientType
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.json.JSONObject
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

class LiveMailSyncDataSource(private val context: Context) : MailSyncDataSource {
    /**
     * Built once from the same context; every outgoing message reads the account selected at the
     * moment of the call.
     */
    private val accountStore = MailAccountStore(context)

    /**
     * Owner user id and name chosen by resolveOwnerBinding for a ticket's events and copied
     * straight into its TicketSummary.
     */
    private data class OwnerBinding(
        val userId: String,
        val name: String
    )

    /**
     * Throws IllegalArgumentException when the selected account has a blank email. The recipient
     * string goes through InternetAddress.parse, so a malformed mailbox fails with an
     * AddressException. The text body is always the first part. Attachment paths that do not exist
     * are skipped without error: attachments ["a.pdf", "gone.txt"] with only a.pdf present give
     * two parts, the body and a.pdf. attachFile can still throw IOException for a file that exists
     * but cannot be read.
     */
    fun createOutboundMimeMessage(request: OutboundMailMessageRequest): MimeMessage {
        val account = accountStore.requireSelectedAccount()
        require(account.email.isNotBlank()) { "Email авторизации не задан." }
        val message = MimeMessage(outgoingSession(account))
        message.setFrom(InternetAddress(account.email))
        message.setRecipients(RecipientType.TO, InternetAddress.parse(request.domainMailbox))
        message.subject = request.subject
        message.setHeader("X-Mailer", "EADS")
        message.setHeader("X-EADS-Action", request.action)
        message.setHeader("X-EADS-Author-Email", account.email)
        message.setHeader("X-EADS-Author-Base-Email", account.baseEmail())
        // The secondary id header is written only for secondary accounts; primary accounts send
        // just the author and base email headers.
        if (accountStore.isSecondaryAccount(account)) {
            message.setHeader("X-EADS-Author-Secondary-Id", account.subaccountSuffix())
        }
        message.setHeader("X-EADS-Client-Message-Id", request.clientMessageId)

        val body = MimeBodyPart().apply {
            setText(request.body, StandardCharsets.UTF_8.name())
        }
        val multipart = MimeMultipart()
        multipart.addBodyPart(body)
        request.attachments.forEach { path ->
            val file = File(path)
            if (file.exists()) {
                multipart.addBodyPart(MimeBodyPart().apply { attachFile(file) })
            }
        }
        message.setContent(multipart)
        return message
    }

    /**
     * Any exception from setFlag is swallowed, so a message that cannot be flagged stays unseen
     * and the caller is not told.
     */
    fun markMessageAsSeen(message: Message) {
        runCatching {
            message.setFlag(Flags.Flag.SEEN, true)
        }
    }

    /**
     * Walks the part tree recursively and joins the children of each multipart with newlines. A
     * multipart holding a plain "Hi" part and an HTML "<p>Hi</p>" part yields "Hi\n<p>Hi</p>".
     * Parts whose content is neither a String nor a Multipart, such as binary attachments, add "".
     * A MessagingException or IOException blanks only the part that threw, because each child is
     * caught in its own call.
     */
    private fun Part.extractText(): String {
        return try {
            val content = this.content
            when {
                this.isMimeType("text/plain") || this.isMimeType("text/html") -> content as? String ?: ""
                content is String -> content
                content is Multipart -> {
                    (0 until content.count).joinToString("\n") { index ->
                        content.getBodyPart(index).extractText()
                    }
                }
                else -> ""
            }
        } catch (_: MessagingException) {
            ""
        } catch (_: IOException) {
            ""
        }
    }

    /**
     * Uses the first value of each header, decoded. putOpt drops null values, so a missing header
     * leaves no key, and a message with no X-EADS headers gives an empty object.
     */
    private fun extractHeaderMetadata(message: Message): JSONObject = JSONObject().apply {
        putOpt("ticket_id", decodeHeaderValue(message.getHeader("X-EADS-Ticket-Id")?.firstOrNull()))
        putOpt("ticket_number", decodeHeaderValue(message.getHeader("X-EADS-Ticket-Number")?.firstOrNull()))
        putOpt("event_type", decodeHeaderValue(message.getHeader("X-EADS-Event-Type")?.firstOrNull()))
        putOpt("route_id", decodeHeaderValue(message.getHeader("X-EADS-Route-Id")?.firstOrNull()))
        putOpt("actor_id", decodeHeaderValue(message.getHeader("X-EADS-Actor-Id")?.firstOrNull()))
        putOpt("actor_name", decodeHeaderValue(message.getHeader("X-EADS-Actor-Name")?.firstOrNull()))
        putOpt("owner_user_id", decodeHeaderValue(message.getHeader("X-EADS-Owner-User-Id")?.firstOrNull()))
        putOpt("owner_name", decodeHeaderValue(message.getHeader("X-EADS-Owner-Name")?.firstOrNull()))
        putOpt("address", decodeHeaderValue(message.getHeader("X-EADS-Address")?.firstOrNull()))
        putOpt("description", decodeHeaderValue(message.getHeader("X-EADS-Description")?.firstOrNull()))
    }

    /**
     * Returns null unless every check passes: the update flag, metadata present, actor equal to
     * currentUserId, and a matching or blank scope. The name comes from next_name, then
     * actor_name, then the actor-name header.
     */
    private fun extractProfileUpdateCandidate(
        message: Message,
        currentUserId: String,
        currentScopeId: String
    ): ProfileNameCandidate? {
        // Only the exact value "1" after trimming counts; "true" or "yes" are treated as not a
        // profile update.
        val isProfileUpdate = decodeHeaderValue(message.getHeader("X-EADS-Profile-Update")?.firstOrNull())?.trim() == "1"
        if (!isProfileUpdate) return null
        val rawBody = message.extractText()
        val metadata = mergeMetadata(extractHeaderMetadata(message), rawBody) ?: return null
        val actorId = metadata.optString("actor_id").takeIf(String::isNotBlank) ?: return null
        if (actorId != currentUserId) return null

        // A blank scope means the update applies to any scope
        val messageScopeId = metadata.optString("profile_scope_id")
            .ifBlank { decodeHeaderValue(message.getHeader("X-EADS-Profile-Scope-Id")?.firstOrNull()).orEmpty() }
            .trim()
        if (messageScopeId.isNotBlank() && messageScopeId != currentScopeId) return null

        val fullName = metadata.optString("next_name")
            .ifBlank { metadata.optString("actor_name") }
            .ifBlank { decodeHeaderValue(message.getHeader("X-EADS-Actor-Name")?.firstOrNull()).orEmpty() }
            .trim()
        if (fullName.isBlank()) return null

        // A missing, zero or negative metadata time falls back to the received date, then the sent
        // date, then the current time.
        val happenedAtEpochMillis = metadata.optLong("happened_at_epoch_millis")
            .takeIf { it > 0L }
            ?: (message.receivedDate ?: message.sentDate ?: Date()).time
        return ProfileNameCandidate(
            fullName = fullName,
            happenedAtEpochMillis = happenedAtEpochMillis
        )
    }

    /**
     * Returns null only when the body has no parseable block and the headers yielded no keys. A
     * block that is not valid JSON is treated as absent. Body values win, so body {"actor_id":""}
     * with header actor_id "42" yields actor_id "42". The body object is changed in place and
     * returned.
     */
    private fun mergeMetadata(headerMetadata: JSONObject, rawBody: String): JSONObject? {
        val bodyMetadata = METADATA_BLOCK.find(rawBody)?.groupValues?.getOrNull(1)
            ?.let { runCatching { JSONObject(it.trim()) }.getOrNull() }
        if (bodyMetadata == null && headerMetadata.length() == 0) return null
        // Header values fill in keys that the body block lacks or leaves blank
        return bodyMetadata?.apply {
            headerMetadata.keys().forEach { key ->
                if (!has(key) || optString(key).isBlank()) putOpt(key, headerMetadata.optString(key))
            }
        } ?: headerMetadata
    }

    /**
     * Groups events by canonicalTicketKey in first-seen order. Within a group, sortedBy is stable,
     * so events with equal instants keep their input order.
     */
    private fun buildTickets(parsedEvents: List<ParsedMailEvent>): List<TicketSummary> {
        val grouped = linkedMapOf<String, MutableList<ParsedMailEvent>>()
        parsedEvents.forEach { event ->
            val key = canonicalTicketKey(event.routeId, event.ticketNumber, event.ticketId)
            grouped.getOrPut(key) { mutableListOf() }.add(event)
        }

        val tickets = mutableListOf<TicketSummary>()
        grouped.values.forEach { ticketEvents ->
            val allEvents = deduplicateParsedEvents(
                ticketEvents.sortedBy { it.instant }
            )
            // allEvents stays uncompressed because it is still passed on to buildDerivedEvents as
            // the attachment source.
            val sortedEvents = deduplicateParsedEvents(compressSnapshotTimeline(allEvents))
            val first = sortedEvents.first()
            val last = sortedEvents.last()
            val ownerBinding = resolveOwnerBinding(sortedEvents)
            // Placeholder text is used only when no event has a description and the earliest
            // event's body is blank.
            val description = sortedEvents.firstNotNullOfOrNull { it.description?.takeIf(String::isNotBlank) }
                ?: first.humanBody.ifBlank { "Описание отсутствует" }
            val address = sortedEvents.firstNotNullOfOrNull { it.address?.takeIf(String::isNotBlank) }
                ?: "Адрес не указан"
            val derivedEvents = buildDerivedEvents(sortedEvents, allEvents)
            // The latest explicit override or mapped event status wins. Otherwise the type of the
            // last derived event decides, and this when has no else branch, so it covers every
            // TicketEventType.
            val status = sortedEvents.mapNotNull { it.statusOverride ?: statusFromEventType(it.eventType) }.lastOrNull()
                ?: when (derivedEvents.lastOrNull()?.type ?: last.eventType) {
                    TicketEventType.CREATED -> TicketStatus.NEW
                    TicketEventType.DONE -> TicketStatus.DONE
                    TicketEventType.TAKEN,
                    TicketEventType.ARRIVED,
                    TicketEventType.TRANSFER_UK,
                    TicketEventType.TRANSFER_RSO,
                    TicketEventType.COMMENT -> TicketStatus.IN_PROGRESS
                }

            tickets.add(
                TicketSummary(
                    id = canonicalTicketKey(first.routeId, first.ticketNumber, first.ticketId),
                    number = first.ticketNumber,
                    address = address,
                    description = description,
                    createdAt = sortedEvents.firstNotNullOfOrNull { it.createdAtOverride } ?: formatTime(first.instant),
                    ownerUserId = ownerBinding.userId,
                    ownerName = ownerBinding.name,
                    status = status,
                    routeId = first.routeId,
                    events = derivedEvents
                )
            )
        }
        // Newest activity first; a ticket with no events ranks as time 0 and falls to the end.
        return tickets.sortedByDescending { ticket ->
            ticket.events.maxOfOrNull { it.happenedAtEpochMillis } ?: 0L
        }
    }

    /**
     * An event with embedded events is replaced by them and adds no entry of its own. The
     * attachment list is built from attachmentSourceEvents, so attachments on events dropped by
     * compression still reach applyAttachmentPaths.
     */
    private fun buildDerivedEvents(
        sortedEvents: List<ParsedMailEvent>,
        attachmentSourceEvents: List<ParsedMailEvent> = sortedEvents
    ): List<TicketEvent> {
        val events = mutableListOf<TicketEvent>()
        sortedEvents.forEachIndexed { sourceOrder, event ->
            if (event.embeddedEvents.isNotEmpty()) {
                events.addAll(
                    event.embeddedEvents.mapIndexed { offset, embeddedEvent ->
                        // Embedded events without an explicit order are placed after their source event's slot
                        embeddedEvent.copy(
                            sortOrder = embeddedEvent.sortOrder.takeIf { it != 0 } ?: (sourceOrder * 100 + offset)
                        )
                    }
                )
            } else {
                events.add(
                    TicketEvent(
                        id = event.messageId,
                        type = event.eventType,
                        title = getTitle(event.eventType),
                        time = formatTime(event.instant),
                        body = event.humanBody,
                        happenedAtEpochMillis = event.instant.toEpochMilli(),
                        attachmentPath = event.attachmentPath,
                        sortOrder = sourceOrder
                    )
                )
            }
        }
        // distinctBy keeps the first event for each id. Ties on time are broken by sortOrder, then
        // by the order of the type in the enum.
        val baseEvents = events.distinctBy(TicketEvent::id)
            .sortedWith(
                compareBy<TicketEvent> { it.happenedAtEpochMillis }
                    .thenBy { it.sortOrder }
                    .thenBy { it.type.ordinal }
            )

        return applyAttachmentPaths(
            baseEvents,
            attachmentSourceEvents.mapNotNull { event ->
                event.attachmentPath
                    ?.takeIf(String::isNotBlank)
                    ?.let {
                        TicketEvent(
                            id = event.messageId,
                            type = event.eventType,
                            title = getTitle(event.eventType),
                            time = formatTime(event.instant),
                            body = event.humanBody,
                            happenedAtEpochMillis = event.instant.toEpochMilli(),
                            attachmentPath = it,
                            sortOrder = attachmentSourceEvents.indexOf(event)
                        )
                    }
            }
        )
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, formatting as
     * day.month.year and 24-hour hours:minutes.
     */
    @Suppress("DEPRECATION")
    private val isoDateFormatter = ThreadLocal.withInitial {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.forLanguageTag("ru-RU"))
    }

    private data class ProfileNameCandidate(
        val fullName: String,
        val happenedAtEpochMillis: Long
    )

    /**
     * Being a data class gives structural equality, which indexOf and the copies in
     * buildDerivedEvents depend on.
     */
    data class ParsedMailEvent(
        val messageId: String,
        val eventType: TicketEventType,
        val humanBody: String,
        val instant: Instant,
        val ticketId: String,
        val ticketNumber: String,
        val routeId: String,
        val attachmentPath: String?,
        val description: String?,
        val address: String?,
        val embeddedEvents: List<TicketEvent> = emptyList(),
        val createdAtOverride: String? = null,
        val statusOverride: TicketStatus? = null,
        val actorName: String? = null,
        val ownerUserId: String? = null,
        val ownerName: String? = null,
        val sourceOrder: Int = 0
    )

    private companion object {
        /**
         * Case-insensitive, with [\s\S] so the block may span lines. The lazy match stops at the
         * first closing tag, and group 1 is the JSON with surrounding whitespace trimmed.
         */
        private val METADATA_BLOCK =
            Regex("<eads-metadata>\\s*([\\s\\S]*?)\\s*</eads-metadata>", RegexOption.IGNORE_CASE)
    }
}
