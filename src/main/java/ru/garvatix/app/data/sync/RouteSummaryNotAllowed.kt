/*
 * Map-entry predicate that is true when the TicketSummary's routeId is not in the allowed set; the
 * key is ignored.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketSummary

private class RouteSummaryNotAllowed(private val allowedRoutes: Set<String>) : (Map.Entry<String, TicketSummary>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, TicketSummary>): Boolean = entry.value.routeId !in allowedRoutes
}
