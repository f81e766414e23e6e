/*
 * Sealed set of screens, so a when over it is exhaustive; GroupTickets and TicketDetails carry
 * their route or ticket.
 */
package ru.garvatix.app.ui

import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketSummary

internal sealed interface ScreenState {

    data object Groups : ScreenState

    data object Notifications : ScreenState

    data class GroupTickets(val route: RouteSummary) : ScreenState

    data class TicketDetails(
        val ticket: TicketSummary,
    ) : ScreenState
}
