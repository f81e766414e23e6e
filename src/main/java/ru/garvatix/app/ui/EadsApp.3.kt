package ru.garvatix.app.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.garvatix.app.data.local.PendingAction
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

// Folds pending local actions into the ticket as local events, updating owner and status.
private fun TicketSummary.withPendingActions(
    pendingActions: List<PendingAction>,
    actorUserId: String?,
    actorName: String?,
): TicketSummary {
    // With no pending actions, the same instance is returned unchanged.
    if (pendingActions.isEmpty()) return this
    var updated = this
    val mutableEvents = events.toMutableList()
    // Actions are applied oldest first. The earliest action of each type creates the event, and
    // the latest applied action sets the final owner and status.
    pendingActions.sortedBy { it.happenedAtEpochMillis }.forEachIndexed { index, action ->
        val actionUserId = action.actorUserId?.trim()?.takeIf { it.isNotBlank() } ?: actorUserId
        val actionName = action.actorName?.trim()?.takeIf { it.isNotBlank() } ?: actorName
        // The event list grows as actions are added, so numbers can skip. With 5 existing events,
        // the first added action gets 5+0+1000 = 1005 and the second gets 6+1+1000 = 1008.
        val sortOrder = mutableEvents.size + index + 1_000
        when (action.action) {
            TicketActionType.TAKEN -> {
                // At most one TAKEN event per ticket. If one already exists, whether from the
                // server or an earlier pending action, this action is dropped and owner and status
                // stay as they are.
                if (mutableEvents.none { it.type == TicketEventType.TAKEN }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-taken-${action.happenedAtEpochMillis}",
                        type = TicketEventType.TAKEN,
                        title = "Принял",
                        occurredAt = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName принял заявку",
                        occurredAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.ARRIVED -> {
                if (mutableEvents.none { it.type == TicketEventType.ARRIVED }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-arrived-${action.happenedAtEpochMillis}",
                        type = TicketEventType.ARRIVED,
                        title = "Прибыл",
                        occurredAt = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName прибыл",
                        occurredAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.TRANSFER_UK -> {
                if (mutableEvents.none { it.type == TicketEventType.TRANSFER_UK }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-transfer-uk-${action.happenedAtEpochMillis}",
                        type = TicketEventType.TRANSFER_UK,
                        title = "Передано в УК",
                        occurredAt = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName передал заявку в УК",
                        occurredAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.TRANSFER_RSO -> {
                if (mutableEvents.none { it.type == TicketEventType.TRANSFER_RSO }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-transfer-rso-${action.happenedAtEpochMillis}",
                        type = TicketEventType.TRANSFER_RSO,
                        title = "Передано в РСО",
                        occurredAt = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName передал заявку в РСО",
                        occurredAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.IN_PROGRESS)
                }
            }
            TicketActionType.DONE -> {
                if (mutableEvents.none { it.type == TicketEventType.DONE }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-done-${action.happenedAtEpochMillis}",
                        type = TicketEventType.DONE,
                        title = "Устранено",
                        occurredAt = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = "$actionName устранил",
                        occurredAtEpochMillis = action.happenedAtEpochMillis,
                        sortOrder = sortOrder,
                    )
                    // Only DONE sets status DONE. A later TAKEN, ARRIVED or transfer action whose
                    // event type is still missing sets it back to IN_PROGRESS.
                    updated = updated.copy(ownerUserId = actionUserId, ownerName = actionName, status = TicketStatus.DONE)
                }
            }
            TicketActionType.COMMENT -> {
                // A comment with blank text but an attachment is shown as "Фото".
                val comment = action.body?.trim().orEmpty().ifBlank {
                    if (action.hasAttachment) "Фото" else ""
                }
                // A comment with neither text nor an attachment adds no event and changes nothing.
                if (comment.isBlank()) return@forEachIndexed
                val details = "$actionName сообщил: $comment"
                // Repeated comments count as duplicates only when both the text and the attachment
                // path match.
                if (mutableEvents.none { it.type == TicketEventType.COMMENT && it.body == details && it.attachmentPath == action.attachmentPath }) {
                    mutableEvents += TicketEvent(
                        id = "$id-local-comment-${action.happenedAtEpochMillis}",
                        type = TicketEventType.COMMENT,
                        title = "Комментарий",
                        occurredAt = formatPendingActionTime(action.happenedAtEpochMillis),
                        body = details,
                        occurredAtEpochMillis = action.happenedAtEpochMillis,
                        attachmentPath = action.attachmentPath,
                        sortOrder = sortOrder,
                    )
                    // A comment never replaces an existing owner. It only fills in an empty one.
                    val ownerUserId = updated.ownerUserId ?: actionUserId
                    val ownerName = updated.ownerName ?: actionName
                    // A comment only moves NEW to IN_PROGRESS. DONE and other statuses stay as
                    // they are.
                    val status = if (updated.status == TicketStatus.NEW) TicketStatus.IN_PROGRESS else updated.status
                    updated = updated.copy(ownerUserId = ownerUserId, ownerName = ownerName, status = status)
                }
            }
            else -> Unit
        }
    }
    // Events are appended, not re-sorted, so display order relies on sortOrder.
    return updated.copy(events = mutableEvents)
}

/**
 * A candidate with a different id is ignored, so the detail view keeps its ticket and only takes
 * fresher data for that same id.
 */
fun pickStableDetailTicket(current: TicketSummary, candidate: TicketSummary): TicketSummary =
    if (candidate.id == current.id) {
        candidate
    } else {
        current
    }

/**
 * Formatted in the device's default time zone.
 */
private fun formatPendingActionTime(epochMillis: Long): String =
    DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm")
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
