package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.model.RouteSummary

/**
 * Refreshes this route only, by id, with both flags false.
 */
private fun refreshRouteSnapshot(
    repository: LocalAppRepository,
    route: RouteSummary
): AppSnapshot = repository.refreshRoute(route.id, false, false)
