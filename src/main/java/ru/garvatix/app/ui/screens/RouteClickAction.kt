/*
 * No-argument callback that passes the route captured at construction to onRouteClick.
 */
package ru.garvatix.app.ui.screens

import ru.garvatix.app.model.RouteSummary

internal class RouteClickAction(
    private val onRouteClick: (RouteSummary) -> Unit,
    private val route: RouteSummary,
) : () -> Unit {
    override fun invoke() {
        onRouteClick(route)
    }
}
