package ru.garvatix.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

private suspend fun clearTicketsAndRefresh(
    refreshSnapshot: () -> Unit,
    displaySnapshot: AppSnapshot,
    repository: LocalAppRepository
) {
    // Clearing runs on IO; refreshSnapshot runs after every route is cleared, even when there are
    // no routes.
    withContext(Dispatchers.IO) {
        displaySnapshot.routes.forEach { route ->
            repository.clearRouteTickets(route.id)
        }
    }
    refreshSnapshot()
}
