/*
 * Groups one sync's data: the company, the current user, all users, routes, per-user route access
 * and tickets, carried inside a SyncResult.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRouteAccess

data class SyncPayload(
    val company: Company,
    val currentUser: AppUser,
    val users: List<AppUser>,
    val routes: List<RouteSummary>,
    val routeAccesses: List<UserRouteAccess>,
    val tickets: List<TicketSummary>
)
