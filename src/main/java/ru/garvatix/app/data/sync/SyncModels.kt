/*
 * Helpers for route sync: one builds a stable key from unfinished ticket ids, the other folds a
 * route's incoming tickets into stored ones.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary

/**
 * Input order does not matter: non-DONE ids b and a both give "a,b".
 */
fun activeTicketIds(
    tickets: List<TicketSummary>
): String = tickets
    .filterNot { it.status == TicketStatus.DONE }
    .map { it.id }
    .sorted()
    .joinToString(",")

fun mergeMobileRoute(
    existing: List<TicketSummary>,
    routeId: String,
    snapshot: Boolean,
    active: List<TicketSummary>,
    archive: List<TicketSummary>,
    removedIds: Set<String>,
    replacedIds: Set<String>
): List<TicketSummary> {
    // A snapshot keeps only this route's DONE tickets, so stored active tickets it omits
    // disappear.
    val merged = existing
        .filter { it.routeId == routeId && (!snapshot || it.status == TicketStatus.DONE) }
        .associateBy { it.id }
        .toMutableMap()
    // Removals run first, so an id both removed and sent is restored.
    removedIds.forEach(merged::remove)

    (archive + active)
        .filter { it.routeId == routeId }
        .forEach { incoming ->
            val old = merged[incoming.id]
            // Incremental updates merge stored and incoming events by id, ordered by time then id.
            val events = when {
                snapshot || incoming.id in replacedIds || old == null -> incoming.events
                else -> (old.events + incoming.events)
                    .associateBy { it.id }
                    .values
                    .sortedWith(compareBy({ it.happenedAtEpochMillis }, { it.id }))
            }
            // sortOrder is renumbered from 0 in final event order.
            merged[incoming.id] = incoming.copy(
                events = events.mapIndexed { index, event -> event.copy(sortOrder = index) }
            )
        }
    return merged.values.toList()
}
