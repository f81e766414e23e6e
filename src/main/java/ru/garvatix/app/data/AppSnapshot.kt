/*
 * Bundles company, current user, routes with per-key counters, tickets and an optional sync status
 * into one immutable value.
 */
package ru.garvatix.app.data

import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteCounters
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketSummary

data class AppSnapshot(
    val company: Company,
    val currentUser: AppUser,
    val routes: List<RouteSummary>,
    val routeCounters: Map<String, RouteCounters>,
    val tickets: List<TicketSummary>,
    val syncStatus: SyncStatus?,
)
