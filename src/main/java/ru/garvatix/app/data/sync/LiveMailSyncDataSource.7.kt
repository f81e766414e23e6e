/*
 * Turns raw mail messages into data for mail sync. It builds the current company and user from the
 * stored profile, and falls back to the seed data when there is no profile. Access-update
 * candidates are read from a metadata JSON block inside the message body first, then from custom
 * headers. For the access update, the message's received or sent date is used as a last resort.
 * Body text is cleaned by removing the metadata block, Telegram link artifacts and any quoted
 * history. Event text comes from the parsed structured body when it has text, otherwise from
 * generated Russian labels.
 */
package ru.garvatix.app.data.sync

import java.util.Date
import javax.mail.Message
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.SeedData
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.TicketEventType

/**
 * The profile is nullable, and each builder below returns seed objects whole when it is null.
 */
class LiveMailSyncDataSource(
    private val fallbackSeed: SeedData,
    private val currentProfile: ProfileSettings?,
) : MailSyncDataSource {

    companion object {
        private const val KEY_EVENT_TYPE = "event_type"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_HAPPENED_AT_EPOCH_MILLIS = "happened_at_epoch_millis"
        const val KEY_ROUTES = "routes"
        const val KEY_ACCESS_CAN_SEND_UK = "can_send_uk"
        const val KEY_ANDROID_VERSION = "android_version"
        private const val ACCESS_SYNC_EVENT_TYPE = "ACCESS_SYNC"
        /**
         * The lazy group captures only the payload between the opening and closing markers, and
         * DOT_MATCHES_ALL lets that payload span several lines.
         */
        private val METADATA_BLOCK = Regex(
            "<!--EADS_MAIL_METADATA[\\r\\n]+(.*?)[\\r\\n]+EADS_MAIL_METADATA-->",
            setOf(RegexOption.DOT_MATCHES_ALL),
        )
        /**
         * Matches a whole trimmed line that is a dated heading ending in a colon: a day, a
         * Cyrillic word and a year, or a day and a Cyrillic word, or one to four capital Latin
         * letters and a year.
         */
        private val HISTORY_LINE =
            Regex("""^(?:\d{1,2}\s+[А-Яа-я]+\s+\d{4}\s+г\.:|\d{1,2}\s+[А-Яа-я]+\s+г\.:|[A-Z]{1,4}\s+\d{4}\s+года:)$""")
        private val TELEGRAM_BOT_LINK =
            Regex("""(?i)\(?https?://t\.me/[^\s)]+\?start=mail_[^\s)]+\)?""")
        private val MARKDOWN_LINK =
            Regex("""\[([^\]\n]+)]\((https?://[^)]+)\)""")
        /**
         * Collapses runs of three or more line breaks, with any whitespace between them, so that
         * at most one blank line remains.
         */
        private val MULTIPLE_EMPTY_LINES = Regex("""(?:\s*\n){3,}""")
    }

    // Accepts both the prefixed and the plain event names used in mail metadata.
    private fun String.toTicketEventType(): TicketEventType? {
        // Input is trimmed and upper-cased first, so " done " maps to DONE. Unknown names yield
        // null.
        return when (trim().uppercase()) {
            "TICKET_CREATED", "CREATED", "SNAPSHOT" -> TicketEventType.CREATED
            "TICKET_TAKEN", "TAKEN" -> TicketEventType.TAKEN
            "TICKET_ARRIVED", "ARRIVED" -> TicketEventType.ARRIVED
            "TICKET_DONE", "DONE", "RESOLVED" -> TicketEventType.DONE
            "TICKET_COMMENT", "COMMENT" -> TicketEventType.COMMENT
            "TICKET_TRANSFER_UK", "TRANSFER_UK", "TRANSFER_TO_UK" -> TicketEventType.TRANSFER_UK
            "TICKET_TRANSFER_RSO", "TRANSFER_RSO", "TRANSFER_TO_RSO" -> TicketEventType.TRANSFER_RSO
            else -> null
        }
    }

    private fun currentCompany(): Company {
        return currentProfile?.let { profile ->
            Company(
                id = profile.companyName.ifBlank { fallbackSeed.company.id },
                name = profile.companyName,
            )
        } ?: fallbackSeed.company
    }

    private fun currentUser(profileNameOverride: String? = null): AppUser {
        return currentProfile?.let { profile ->
            val fullName = profileNameOverride?.trim()?.takeIf { it.isNotBlank() } ?: profile.fullName
            AppUser(
                id = profile.userId ?: fallbackSeed.currentUser.id,
                fullName = fullName,
                role = profile.role,
                companyId = profile.companyName.ifBlank { fallbackSeed.company.id },
                avatarLabel = fullName
                    .split(" ")
                    .filter(String::isNotBlank)
                    .take(2)
                    .joinToString("") { it.take(1).uppercase() },
            )
        } ?: fallbackSeed.currentUser
    }

    private fun buildSourceName(connection: MailConnectionConfig): String {
        val inboxCount = connection.groupedMailboxes().size
        val routeCount = connection.routes.size
        return when {
            // Zero mailboxes gives a not-configured label. One mailbox shows its username and the
            // number of routes.
            inboxCount <= 0 -> "Почтовый канал не настроен"
            inboxCount == 1 -> "${connection.groupedMailboxes().first().username} • папок: $routeCount"
            else -> "Ящиков: $inboxCount • папок: $routeCount"
        }
    }

    private fun extractAccessUpdateCandidate(
        message: Message,
        currentUserId: String,
    ): AccessCandidate? {
        // A message counts as an access update if this header equals "1" or the metadata event
        // type is ACCESS_SYNC.
        val isAccessUpdate = decodeHeaderValue(message.getHeader("X-EADS-Access-Update")?.firstOrNull())?.trim() == "1"
        val metadata = mergeMetadata(JSONObject(), extractText(message))
        val eventType = metadata?.optString(KEY_EVENT_TYPE).orEmpty().trim()
        if (!isAccessUpdate && eventType != ACCESS_SYNC_EVENT_TYPE) {
            return null
        }

        // The metadata user id wins. The header is used only when that id is blank, and a
        // candidate addressed to another user is dropped.
        val userId = metadata?.optString(KEY_USER_ID).orEmpty().takeIf(String::isNotBlank)
            ?: decodeHeaderValue(message.getHeader("X-EADS-User-Id")?.firstOrNull())
        if (userId.orEmpty().trim() != currentUserId) {
            return null
        }

        // optLong returns 0 when the key is missing, so a missing or non-positive value falls
        // through to the header. If the header does not parse, the message's received date is
        // used, then its sent date, then the current time.
        val happenedAtEpochMillis = metadata
            ?.optLong(KEY_HAPPENED_AT_EPOCH_MILLIS)
            ?.takeIf { it > 0L }
            ?: decodeHeaderValue(message.getHeader("X-EADS-Happened-At")?.firstOrNull())
                ?.trim()
                ?.toLongOrNull()
            ?: (message.receivedDate ?: message.sentDate ?: Date()).time

        // A missing routes array yields an empty list rather than null.
        val routes = decodeAccessRoutes(metadata?.optJSONArray(KEY_ROUTES))
        val androidVersion = metadata?.optString(KEY_ANDROID_VERSION).orEmpty().takeIf(String::isNotBlank)
            ?: decodeHeaderValue(message.getHeader("X-EADS-Android-Version")?.firstOrNull())

        // canSendUk is taken from the metadata value and falls back to the header only when the
        // metadata value does not parse.
        return AccessCandidate(
            routes = routes,
            happenedAtEpochMillis = happenedAtEpochMillis,
            androidVersion = androidVersion?.trim().orEmpty(),
            canSendUk = parseOptionalBoolean(metadata?.opt(KEY_ACCESS_CAN_SEND_UK))
                ?: parseOptionalBoolean(decodeHeaderValue(message.getHeader("X-EADS-Can-Send-Uk")?.firstOrNull())),
        )
    }

    private fun decodeAccessRoutes(routesJson: JSONArray?): List<MailRouteConfig> {
        if (routesJson == null) return emptyList()
        return buildList {
            for (index in 0 until routesJson.length()) {
                // Entries that are not JSON objects are skipped.
                val routeJson = routesJson.optJSONObject(index) ?: continue
                val email = routeJson.optString("u").trim()
                val password = routeJson.optString("p").trim()
                val folder = routeJson.optString("f").trim()
                // A route needs a non-blank username, password and folder, or it is skipped.
                if (email.isBlank() || password.isBlank() || folder.isBlank()) continue
                val telegramChatId = routeJson.optString("tg").takeIf(String::isNotBlank)
                val telegramTopicId = routeJson.optString("tp").takeIf(String::isNotBlank)
                add(
                    MailRouteConfig(
                        routeId = routeJson.optString("rid").takeIf(String::isNotBlank)
                            ?: buildRouteId(telegramChatId, telegramTopicId, folder),
                        companyName = routeJson.optString("cn").trim(),
                        groupTitle = routeJson.optString("gt").trim(),
                        topicTitle = routeJson.optString("tt").trim(),
                        username = email,
                        appPassword = password,
                        unreadFolder = folder,
                        archiveFolder = routeJson.optString("af").takeIf(String::isNotBlank)
                            ?: "${folder}_ARCHIVE",
                    ),
                )
            }
        }
    }

    /**
     * The metadata block is removed before the Telegram cleanup, so markdown links inside the
     * block are never rewritten.
     */
    private fun stripMetadataBlock(rawBody: String): String {
        return sanitizeTelegramArtifacts(
            rawBody
                .replace(METADATA_BLOCK, "")
                .trim(),
        )
    }

    // Cuts the quoted history that starts at the first dated history line.
    private fun stripHistoryTail(value: String): String {
        val sourceLines = value.lines().map { line -> line.trimEnd() }
        // Lines are trimmed before matching so indented headings count. If no heading is found,
        // the whole text is kept.
        val historyStart = sourceLines.indexOfFirst { line -> HISTORY_LINE.matches(line.trim()) }
        val truncated = if (historyStart >= 0) sourceLines.take(historyStart) else sourceLines
        return truncated.joinToString("\n").trim()
    }

    private fun sanitizeTelegramArtifacts(text: String): String {
        return text.replace(TELEGRAM_BOT_LINK, "")
            .replace(MARKDOWN_LINK, "$1")
            .replace(MULTIPLE_EMPTY_LINES, "\n\n")
            .trim()
    }

    private fun shouldExtractStructuredBody(text: String, hasPhoto: Boolean): Boolean {
        if (text.isBlank()) return false
        // A photo forces structured extraction whenever there is any text.
        if (hasPhoto) return true

        val normalized = text.trim()
        // Both LF and CRLF line endings are accepted for the envelope marker.
        val hasTicketEnvelope = normalized.contains("Заявка\nномер") || normalized.contains("Заявка\r\nномер")
        val hasHistoryLine = normalized.lineSequence()
            .map { line -> line.trim() }
            .any { line -> HISTORY_LINE.matches(line) }
        // Both the envelope marker and at least one history heading are needed.
        return hasTicketEnvelope && hasHistoryLine
    }

    private fun extractLatestStructuredEventBody(
        structuredBody: SnapshotBody?,
        actionType: TicketEventType,
    ): String? {
        if (structuredBody == null) return null
        return when (actionType) {
            // CREATED uses the ticket description. Other types use the body of the last event of
            // that type, and a blank body becomes null.
            TicketEventType.CREATED -> structuredBody.description.takeIf(String::isNotBlank)
            else -> structuredBody.events.lastOrNull { event -> event.type == actionType }?.body?.takeIf(String::isNotBlank)
        }
    }

    private fun fallbackEventBody(
        actionType: TicketEventType,
        actorName: String?,
        attachmentPath: String?,
        fallbackBody: String?,
    ): String? {
        // Every branch except CREATED returns a non-null label, so fallbackBody is only reached
        // for CREATED.
        return when (actionType) {
            TicketEventType.CREATED -> null
            TicketEventType.TAKEN -> actorName?.takeIf(String::isNotBlank)?.let { "$it принял заявку" } ?: "Принял заявку"
            TicketEventType.ARRIVED -> actorName?.takeIf(String::isNotBlank)?.let { "$it прибыл" } ?: "Прибыл"
            TicketEventType.DONE -> actorName?.takeIf(String::isNotBlank)?.let { "$it устранил" } ?: "Устранил"
            TicketEventType.TRANSFER_UK -> actorName?.takeIf(String::isNotBlank)?.let { "$it передал заявку в УК" } ?: "Передал заявку в УК"
            TicketEventType.TRANSFER_RSO -> actorName?.takeIf(String::isNotBlank)?.let { "$it передал заявку в РСО" } ?: "Передал заявку в РСО"
            TicketEventType.COMMENT -> {
                when {
                    // An attachment takes priority over a plain comment label.
                    attachmentPath != null -> actorName?.takeIf(String::isNotBlank)?.let { "$it сообщил: Фото" } ?: "Фото"
                    actorName != null && actorName.isNotBlank() -> "$actorName сообщил: комментарий"
                    else -> "Комментарий"
                }
            }
        } ?: fallbackBody
    }

}
