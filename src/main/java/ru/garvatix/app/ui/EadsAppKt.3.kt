package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.PendingActionStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.sync.MailConnectionConfig
import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.data.sync.displayDescription
import ru.garvatix.app.data.sync.displayTitle
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteCounters
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketStatus

/**
 * Builds a first snapshot from profile and connection settings alone, before any tickets are
 * known.
 */
private fun bootstrapSnapshot(
    profile: ProfileSettings,
    connection: MailConnectionConfig,
): AppSnapshot {
    // The company name doubles as its id, so a later rename changes the name but keeps the old id.
    val company = Company(
        id = profile.companyName,
        name = profile.companyName,
    )
    // Without a userId the full name serves as the user id.
    val currentUser = AppUser(
        id = profile.userId ?: profile.fullName,
        fullName = profile.fullName,
        role = profile.role,
        companyId = company.id,
        initials = profile.initials,
    )
    val routes = connection.routes.map { route ->
        RouteSummary(
            id = route.routeId,
            companyId = company.id,
            title = route.displayTitle(),
            description = route.displayDescription(),
            membership = AccessRole.MEMBER,
        )
    }
    // Every route starts with zero counters because the ticket list is empty.
    return AppSnapshot(
        company = company,
        currentUser = currentUser,
        routes = routes,
        counters = routes.associate { it.id to RouteCounters(0, 0, 0) },
        tickets = emptyList(),
        syncStatus = SyncStatus(
            message = "Подключение настроено",
            lastSyncAtEpochMs = 0L,
        ),
    )
}

private fun AppSnapshot.applyConnectionCode(
    profile: ProfileSettings,
    connection: MailConnectionConfig,
): AppSnapshot {
    // With duplicate route ids the last configured entry wins.
    val routesById = connection.routes.associateBy { it.routeId }
    // Only routes already in the snapshot are updated; configured routes missing from it are not
    // added.
    val routes = routes.map { route ->
        val configuredRoute = routesById[route.id]
        if (configuredRoute == null) {
            route
        } else {
            // Blank company name or title keeps the previous value, but the description is always
            // replaced.
            route.copy(
                companyId = configuredRoute.companyName.ifBlank { route.companyId },
                title = configuredRoute.displayTitle().ifBlank { route.title },
                description = configuredRoute.displayDescription(),
            )
        }
    }
    return copy(
        company = company.copy(name = profile.companyName),
        currentUser = currentUser.copy(
            id = profile.userId ?: currentUser.id,
            fullName = profile.fullName,
            role = profile.role,
            companyId = company.id,
            initials = profile.initials,
        ),
        routes = routes,
    )
}

// Applies queued offline actions to every ticket and recounts the per-route status counters.
private fun AppSnapshot.withPendingActions(pendingActionStore: PendingActionStore): AppSnapshot {
    val tickets = tickets.map { ticket ->
        ticket.withPendingActions(
            pendingActions = pendingActionStore.load(ticket.id, currentUser.fullName),
            actorUserId = currentUser.id,
            actorName = currentUser.fullName,
        )
    }
    // Tickets whose route is not in the snapshot, or whose status is none of these three, are not
    // counted.
    val counters = routes.associate { route ->
        val routeTickets = tickets.filter { it.routeId == route.id }
        route.id to RouteCounters(
            newCount = routeTickets.count { it.status == TicketStatus.NEW },
            inProgressCount = routeTickets.count { it.status == TicketStatus.IN_PROGRESS },
            doneCount = routeTickets.count { it.status == TicketStatus.DONE },
        )
    }
    return copy(tickets = tickets, counters = counters)
}
