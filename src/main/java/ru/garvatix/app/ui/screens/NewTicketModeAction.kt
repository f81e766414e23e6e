/*
 * Forwards the bound route together with TicketListMode.NEW to onRouteModeClick, serving as a
 * no-argument click callback.
 */
package ru.garvatix.app.ui.screens

import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketListMode

internal class NewTicketModeAction(
    private val onRouteModeClick: (RouteSummary, TicketListMode) -> Unit,
    private val route: RouteSummary,
) : () -> Unit {
    override fun invoke() {
        onRouteModeClick(route, TicketListMode.NEW)
    }
}
