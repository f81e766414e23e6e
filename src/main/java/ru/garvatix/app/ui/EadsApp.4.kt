package ru.garvatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketListMode
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import java.security.MessageDigest

/**
 * Gives lower-case hex, two digits per byte (negative bytes included), so always 40 characters.
 */
private fun ByteArray.sha1(): String {
    val digest = MessageDigest.getInstance("SHA-1").digest(this)
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
}

// Keeps known route ids in their saved order and appends any new ones at the end.
private fun normalizeRouteOrder(currentOrder: List<String>, routes: List<RouteSummary>): List<String> {
    // With no routes the saved order collapses to empty, so stale ids are not kept.
    if (routes.isEmpty()) return emptyList()
    val routeIds = routes.map { it.id }
    val existing = currentOrder.filter { it in routeIds }
    val missing = routeIds.filterNot { it in existing }
    return existing + missing
}

/**
 * Lists of zero or one route need no sorting. Otherwise stale saved ids are dropped and new routes
 * go last: saved [b, x, a] with routes [a, b, c] gives b, a, c.
 */
private fun applyRouteOrder(routes: List<RouteSummary>, currentOrder: List<String>): List<RouteSummary> {
    if (routes.size <= 1) return routes
    val normalizedOrder = normalizeRouteOrder(currentOrder, routes)
    val orderById = normalizedOrder.withIndex().associate { (index, id) -> id to index }
    return routes.sortedBy { route -> orderById[route.id] ?: Int.MAX_VALUE }
}

@Composable
private fun LoadingScreen(
    loadingError: String?,
    loadingText: String,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner stays visible even when an error is shown.
        CircularProgressIndicator()
        Text(
            text = loadingError ?: loadingText,
            modifier = Modifier.padding(top = 16.dp)
        )
        // Retry and settings appear only after a failure.
        if (loadingError != null) {
            TextButton(
                onClick = onRetry,
                modifier = Modifier.padding(top = 8.dp)
            ) { Text("Повторить") }
            TextButton(onClick = onOpenSettings) { Text("Настройки") }
        }
    }
}

private fun List<TicketSummary>.filterByMode(
    mode: TicketListMode,
    user: AppUser?,
): List<TicketSummary> = when (mode) {
    // ALL returns the same list without copying.
    TicketListMode.ALL -> this
    TicketListMode.NEW -> filter { it.status == TicketStatus.NEW }
    TicketListMode.IN_PROGRESS -> filter { it.status == TicketStatus.IN_PROGRESS }
    TicketListMode.DONE -> filter { it.status == TicketStatus.DONE }
    TicketListMode.MINE -> filter { it.isOwnedBy(user) }
}
