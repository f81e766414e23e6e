package ru.garvatix.app.data.sync

import android.content.Context
import android.util.Log
import java.util.Date
import java.util.Properties
import javax.mail.Folder
import javax.mail.Session
import javax.mail.Store
import javax.mail.search.SubjectTerm
import ru.garvatix.app.data.local.ArchiveSelectionStore
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.FolderSyncCursorStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.model.TicketStatus

/**
 * Writes its results to the injected stores and builds a ProfileSettingsStore from the context
 * when profile fields change; with a null currentProfile, both profile persist methods return
 * without writing anything.
 */
class LiveMailSyncDataSource(
    private val context: Context,
    private val currentProfile: ProfileSettings?,
    private val cursorStore: FolderSyncCursorStore,
    private val archiveSelectionStore: ArchiveSelectionStore,
    private val connectionSettingsStore: ConnectionSettingsStore,
) : MailSyncDataSource {

    private companion object

    /**
     * Uses IMAP over SSL with 10-second connect, read and write timeouts, so a stalled server
     * fails the call instead of hanging; partial fetch is off, so message content is fetched whole
     * rather than in chunks. Session.getInstance returns a fresh session on each call rather than
     * the shared default one.
     */
    private fun createSession(): Session {
        val properties = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.ssl.enable", "true")
            put("mail.imaps.connectiontimeout", "10000")
            put("mail.imaps.timeout", "10000")
            put("mail.imaps.writetimeout", "10000")
            put("mail.imaps.partialfetch", "false")
        }
        return Session.getInstance(properties)
    }

    private fun selectNewerAccessCandidate(
        current: AccessCandidate?,
        candidate: AccessCandidate?,
    ): AccessCandidate? {
        return when {
            current == null -> candidate
            candidate == null -> current
            // The comparison is >=, so on a tie the candidate wins: current at 100 and candidate
            // at 100 returns candidate, and feeding candidates in order keeps the last one seen. A
            // null on either side returns the other.
            candidate.happenedAtEpochMillis >= current.happenedAtEpochMillis -> candidate
            else -> current
        }
    }

    private fun selectNewerProfileName(
        current: ProfileNameCandidate?,
        candidate: ProfileNameCandidate?,
    ): ProfileNameCandidate? {
        return when {
            current == null -> candidate
            candidate == null -> current
            candidate.happenedAtEpochMillis >= current.happenedAtEpochMillis -> candidate
            else -> current
        }
    }

    private fun persistConnectionUpdate(
        previousConnection: MailConnectionConfig,
        updatedConnection: MailConnectionConfig,
    ) {
        // The new config is saved before cleanup, so stale route data is only removed once the
        // replacement is stored.
        connectionSettingsStore.save(updatedConnection)

        // Routes that disappeared from the connection lose their archive selection and sync cursors.
        val updatedRouteIds = updatedConnection.routes.map { it.routeId }.toSet()
        // Example: previous routes a, b, b and updated routes a give b once after distinct, so b's
        // selection, its cursor and the "b::archive" cursor are each cleared once.
        previousConnection.routes
            .map { it.routeId }
            .distinct()
            .filterNot { updatedRouteIds.contains(it) }
            .forEach { routeId ->
                archiveSelectionStore.clear(routeId)
                cursorStore.clear(routeId)
                // Archive-folder cursors live under the route id plus the "::archive" suffix, so
                // they need their own clear.
                cursorStore.clear("$routeId::archive")
            }
    }

    private fun persistProfileNameCandidate(candidate: ProfileNameCandidate?) {
        val profile = currentProfile ?: return
        // A null candidate or a name that is blank after trimming writes nothing, and neither does
        // a name equal to the stored one, which avoids redundant saves.
        val fullName = candidate?.fullName
            ?.trim()
            .orEmpty()

        if (fullName.isBlank() || fullName == profile.fullName) {
            return
        }

        ProfileSettingsStore(context).save(profile.copy(fullName = fullName))
    }

    private fun persistProfileAccessCandidate(canSendUk: Boolean?) {
        val profile = currentProfile ?: return
        // Null means access is unknown, not false, so it leaves the stored flag untouched.
        if (canSendUk == null || canSendUk == profile.canSendUk) {
            return
        }

        ProfileSettingsStore(context).save(profile.copy(canSendUk = canSendUk))
    }

    /**
     * Events are grouped per ticket, ordered by receive time and deduplicated, then folded into
     * one status.
     */
    private fun resolveClosedTicketNumbers(parsedEvents: List<ParsedMailEvent>): Set<String> {
        if (parsedEvents.isEmpty()) {
            return emptySet()
        }

        return parsedEvents
            .groupBy { event ->
                canonicalTicketKey(
                    routeId = event.routeId,
                    ticketNumber = event.ticketNumber,
                    fallbackTicketId = event.ticketId,
                )
            }
            .values
            .mapNotNull { ticketEvents ->
                val sortedEvents = deduplicateParsedEvents(
                    ticketEvents.sortedBy { it.receivedAtEpochMillis },
                )
                // Each event's override wins, else the status derived from its type, else the
                // status so far. A later event that maps to no status keeps the earlier one, so
                // statuses DONE, none, none still resolve to DONE.
                val resolvedStatus = sortedEvents.fold<ParsedMailEvent, TicketStatus?>(null) { current, event ->
                    event.statusOverride ?: statusFromEventType(event.eventType) ?: current
                }
                if (resolvedStatus == TicketStatus.DONE) {
                    // The ticket number comes from the newest event in the group; a null number
                    // drops the ticket from the set.
                    sortedEvents.lastOrNull()?.ticketNumber
                } else {
                    null
                }
            }
            .toSet()
    }

    private fun fetchArchiveSnapshotsForTickets(
        store: Store,
        route: MailRouteConfig,
        ticketNumbers: Set<String>,
    ): List<ParsedMailEvent> {
        // Empty input or a missing archive folder returns early, before the folder is opened.
        if (ticketNumbers.isEmpty()) {
            return emptyList()
        }

        val folder = store.getFolder(route.archiveFolder)
        if (!folder.exists()) {
            return emptyList()
        }

        folder.open(Folder.READ_ONLY)
        return try {
            // Only the newest snapshot message per ticket is kept.
            val matchingMessages = ticketNumbers.mapNotNull { ticketNumber ->
                val snapshotMessages = runCatching {
                    // A failed search for one ticket counts as no matches, so the other tickets
                    // are still searched.
                    folder.search(SubjectTerm("[$ticketNumber][SNAPSHOT]")).toList()
                }.getOrDefault(emptyList())

                // A message with neither a received nor a sent date is stamped with the current
                // time, so it ranks as the newest.
                snapshotMessages.maxByOrNull { message ->
                    (message.receivedDate ?: message.sentDate ?: Date()).time
                }
            }

            if (matchingMessages.isEmpty()) {
                emptyList()
            } else {
                prefetchMessageMetadata(folder, matchingMessages)
                // A message that fails to parse is logged and skipped, and the rest are still
                // returned.
                matchingMessages.mapNotNull { message ->
                    runCatching { parseMessage(message, route) }
                        .onFailure { error ->
                            Log.w(
                                "LiveMailSync",
                                "Не удалось дотянуть archive snapshot ${message.messageNumber} для ${route.archiveFolder}: ${error.message}",
                            )
                        }
                        .getOrNull()
                }
            }
        } finally {
            // Runs even if parsing throws; false closes the folder without expunging.
            folder.close(false)
        }
    }
}
