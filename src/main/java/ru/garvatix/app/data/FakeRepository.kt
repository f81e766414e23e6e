/*
 * Supplies the app with an in-memory snapshot built from fixed seed data, with no network or
 * storage behind it. seedData builds one company, two users, three routes, their access grants and
 * four tickets with timelines. load rebuilds that seed on every call, counts tickets per status
 * for each route, keeps only the routes granted to the current user and packs everything into an
 * AppSnapshot. All links between these objects are plain string ids, so the route ids in tickets
 * and grants must match the route list for counts and visibility to come out right.
 */
package ru.garvatix.app.data

import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteCounters
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRole
import ru.garvatix.app.model.UserRouteAccess

/**
 * Implements AppRepository with no shared state, so each load call is independent and returns new
 * lists.
 */
class FakeRepository : AppRepository {
    override fun load(): AppSnapshot {
        // The seed is rebuilt on each call rather than cached, so nothing is carried from one load
        // to the next.
        val seed = seedData()
        // Ticket counts per status for every route, keyed by route id
        val routeCounters = seed.routes.associate { route ->
            val routeTickets = seed.tickets.filter { it.routeId == route.id }
            // The three counts are passed positionally in NEW, IN_PROGRESS, DONE order and must
            // follow RouteCounters' parameter order. With the seed, electricians gets 1, 1, 1 from
            // tickets 1, 3 and 4, plumbers gets 0, 1, 0 from ticket 2, and dispatch gets 0, 0, 0;
            // a status other than these three is counted in none.
            route.id to RouteCounters(
                routeTickets.count { it.status == TicketStatus.NEW },
                routeTickets.count { it.status == TicketStatus.IN_PROGRESS },
                routeTickets.count { it.status == TicketStatus.DONE },
            )
        }
        // Only routes the current user has access to are shown
        val visibleRouteIds = seed.routeAccesses
            .filter { it.userId == seed.currentUser.id }
            .map { it.routeId }
            .toSet()
        // With current user "2006", the only grant is electricians, so one route survives.
        // routeCounters above still holds entries for all three routes, and tickets below are not
        // filtered.
        val visibleRoutes = seed.routes.filter { it.id in visibleRouteIds }
        // routeCounters and the SyncStatus are positional arguments after named ones, which Kotlin
        // accepts only when each sits in its own slot, so they must stay fourth and sixth in
        // AppSnapshot's constructor. SyncStatus gets a fixed label and the wall-clock milliseconds
        // of this load.
        return AppSnapshot(
            company = seed.company,
            currentUser = seed.currentUser,
            routes = visibleRoutes,
            routeCounters,
            tickets = seed.tickets,
            SyncStatus("fake-mail", System.currentTimeMillis()),
        )
    }

    companion object {
        /**
         * Public on the companion so the seed can be read without a repository instance; each call
         * builds new objects.
         */
        fun seedData(): SeedData {
            // Every user and route below takes its companyId from this value.
            val company = Company(id = "eads-1", name = "ЕАДС Краснодар")
            val users = listOf(
                AppUser(
                    id = "2006",
                    displayName = "Пётр Смирнов",
                    role = UserRole.USER,
                    companyId = company.id,
                    initials = "ПС",
                ),
                AppUser(
                    id = "3101",
                    displayName = "Анна Директор",
                    role = UserRole.USER,
                    companyId = company.id,
                    initials = "АД",
                ),
            )
            // The current user is whoever comes first in the list, "2006" here, so reordering
            // users changes which routes load shows.
            val currentUser = users.first()
            // Grants link user ids to route ids by string; user "3101" holds all three routes and
            // "2006" holds only electricians.
            val routeAccesses = listOf(
                UserRouteAccess(userId = "2006", routeId = "electricians", role = AccessRole.MEMBER),
                UserRouteAccess(userId = "3101", routeId = "electricians", role = AccessRole.MEMBER),
                UserRouteAccess(userId = "3101", routeId = "plumbers", role = AccessRole.MEMBER),
                UserRouteAccess(userId = "3101", routeId = "dispatch", role = AccessRole.MEMBER),
            )
            // Every route carries role MEMBER and two trailing positional zeros. load does not
            // rewrite these routes, and per-status counts reach the snapshot only through the
            // RouteCounters map.
            val routes = listOf(
                RouteSummary(
                    id = "electricians",
                    companyId = company.id,
                    name = "Электрики",
                    description = "Дежурная бригада электриков",
                    role = AccessRole.MEMBER,
                    0,
                    0,
                ),
                RouteSummary(
                    id = "plumbers",
                    companyId = company.id,
                    name = "Сантехники",
                    description = "Дежурная бригада сантехников",
                    role = AccessRole.MEMBER,
                    0,
                    0,
                ),
                RouteSummary(
                    id = "dispatch",
                    companyId = company.id,
                    name = "Диспетчерская",
                    description = "Общий контроль по нескольким группам",
                    role = AccessRole.MEMBER,
                    0,
                    0,
                ),
            )

            // A ticket is counted only if its routeId equals a route id above. Event ids restart
            // at "1" within each ticket, and times are plain strings such as "09:14" that nothing
            // here parses or orders. Tickets 3 and 4 are assigned to "2006", the current user's
            // id.
            val tickets = listOf(
                TicketSummary(
                    id = "1",
                    number = "224312",
                    address = "ул. Ленина, 12",
                    description = "Нет света во втором подъезде",
                    createdAt = "09:14",
                    assignedToId = null,
                    assignedToName = null,
                    status = TicketStatus.NEW,
                    routeId = "electricians",
                    timeline = listOf(
                        TicketEvent(
                            id = "1",
                            type = TicketEventType.CREATED,
                            title = "Создана",
                            time = "09:14",
                            text = "Заявка получена из внешней системы.",
                        ),
                    ),
                ),
                TicketSummary(
                    id = "2",
                    number = "224302",
                    address = "ул. Садовая, 8",
                    description = "Протечка воды в подвале",
                    createdAt = "08:40",
                    assignedToId = null,
                    assignedToName = "Степан",
                    status = TicketStatus.IN_PROGRESS,
                    routeId = "plumbers",
                    timeline = listOf(
                        TicketEvent(
                            id = "1",
                            type = TicketEventType.CREATED,
                            title = "Создана",
                            time = "08:40",
                            text = "Заявка получена из внешней системы.",
                        ),
                        TicketEvent(
                            id = "2",
                            type = TicketEventType.TAKEN,
                            title = "Принял",
                            time = "08:44",
                            text = "Степан принял заявку.",
                        ),
                        TicketEvent(
                            id = "3",
                            type = TicketEventType.COMMENT,
                            title = "Комментарий",
                            time = "08:51",
                            text = "Нужен доступ в закрытое помещение.",
                        ),
                    ),
                ),
                TicketSummary(
                    id = "3",
                    number = "224307",
                    address = "пр. Мира, 21",
                    description = "Выбивает автомат на пятом этаже",
                    createdAt = "08:17",
                    assignedToId = "2006",
                    assignedToName = "Пётр Смирнов",
                    status = TicketStatus.IN_PROGRESS,
                    routeId = "electricians",
                    timeline = listOf(
                        TicketEvent(
                            id = "1",
                            type = TicketEventType.CREATED,
                            title = "Создана",
                            time = "08:17",
                            text = "Заявка получена из внешней системы.",
                        ),
                        TicketEvent(
                            id = "2",
                            type = TicketEventType.TAKEN,
                            title = "Принял",
                            time = "08:20",
                            text = "Пётр принял заявку.",
                        ),
                        TicketEvent(
                            id = "3",
                            type = TicketEventType.ARRIVED,
                            title = "Прибыл",
                            time = "08:33",
                            text = "Исполнитель прибыл на объект.",
                        ),
                    ),
                ),
                TicketSummary(
                    id = "4",
                    number = "224289",
                    address = "ул. Пушкина, 4",
                    description = "Не работает домофон в подъезде",
                    createdAt = "07:56",
                    assignedToId = "2006",
                    assignedToName = "Пётр Смирнов",
                    status = TicketStatus.DONE,
                    routeId = "electricians",
                    timeline = listOf(
                        TicketEvent(
                            id = "1",
                            type = TicketEventType.CREATED,
                            title = "Создана",
                            time = "07:56",
                            text = "Заявка получена из внешней системы.",
                        ),
                        TicketEvent(
                            id = "2",
                            type = TicketEventType.TAKEN,
                            title = "Принял",
                            time = "08:01",
                            text = "Пётр принял заявку.",
                        ),
                        TicketEvent(
                            id = "3",
                            type = TicketEventType.DONE,
                            title = "Устранено",
                            time = "08:42",
                            text = "Работы завершены.",
                        ),
                    ),
                ),
            )

            // Returns the full seed, including the users list, which load does not read.
            return SeedData(
                company = company,
                currentUser = currentUser,
                users = users,
                routes = routes,
                routeAccesses = routeAccesses,
                tickets = tickets,
            )
        }
    }
}
