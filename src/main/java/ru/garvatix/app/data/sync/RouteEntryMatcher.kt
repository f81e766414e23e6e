/*
 * Map-entry predicate that is true when the entry's TicketSummary has the configured route's
 * routeId, ignoring the key.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketSummary

private class RouteEntryMatcher(private val route: MailRouteConfig) : (Map.Entry<String, TicketSummary>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, TicketSummary>): Boolean = entry.value.routeId == route.routeId
}
