/*
 * Holds the raw seed that FakeRepository.seedData builds and load turns into an AppSnapshot,
 * linked together by string ids.
 */
package ru.garvatix.app.data

import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRouteAccess

data class SeedData(
    val company: Company,
    val currentUser: AppUser,
    val users: List<AppUser>,
    val routes: List<RouteSummary>,
    val routeAccesses: List<UserRouteAccess>,
    val tickets: List<TicketSummary>,
)
