/*
 * Function value that maps each route to its id string, usable as a key selector.
 */
package ru.garvatix.app.ui.screens

import ru.garvatix.app.model.RouteSummary

internal val RouteIdSelector: (RouteSummary) -> String = { route ->
    route.id
}
