package ru.garvatix.app.data.local

import ru.garvatix.app.model.AccessRole
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.UserRole
import ru.garvatix.app.model.UserRouteAccess

fun CompanyEntity.toDomain(): Company = Company(id = id, name = name)

fun Company.toEntity(): CompanyEntity = CompanyEntity(id = id, name = name)

fun UserEntity.toDomain(): AppUser =
    AppUser(
        id = id,
        fullName = fullName,
        role = role.toUserRole(),
        companyId = companyId,
        initials = initials,
    )

fun AppUser.toEntity(): UserEntity =
    UserEntity(
        id = id,
        fullName = fullName,
        role = role.name,
        companyId = companyId,
        initials = initials,
    )

/**
 * The caller supplies the access role because RouteEntity holds none. Both archive counters start
 * at 0 here, and RouteSummary.toEntity drops them, so they are never persisted.
 */
fun RouteEntity.toDomain(accessRole: AccessRole): RouteSummary =
    RouteSummary(
        id = id,
        companyId = companyId,
        title = title,
        description = description,
        accessRole = accessRole,
        archiveLoadedCount = 0,
        archiveTotalCount = 0,
    )

fun RouteSummary.toEntity(): RouteEntity =
    RouteEntity(
        id = id,
        companyId = companyId,
        title = title,
        description = description,
    )

fun UserRouteAccess.toEntity(): UserRouteAccessEntity =
    UserRouteAccessEntity(
        userId = userId,
        routeId = routeId,
        role = role.name,
    )

/**
 * Events are not read from the entity, so the caller must load and convert them first. The ticket
 * id is passed to the decoder along with the stored JSON.
 */
fun TicketEntity.toDomain(events: List<TicketEvent>): TicketSummary =
    TicketSummary(
        id = id,
        number = number,
        address = address,
        description = description,
        createdAt = createdAt,
        ownerUserId = ownerUserId,
        ownerName = ownerName,
        status = status.toTicketStatus(),
        routeId = routeId,
        events = events,
        // Записи звонков восстанавливаются из сохранённого JSON.
        callRecordings = CallRecordingJson.decode(id, callRecordingsJson),
    )

fun TicketSummary.toEntity(): TicketEntity =
    TicketEntity(
        id = id,
        number = number,
        address = address,
        description = description,
        createdAt = createdAt,
        ownerUserId = ownerUserId,
        ownerName = ownerName,
        status = status.name,
        routeId = routeId,
        // Записи звонков сохраняются строкой JSON.
        callRecordingsJson = CallRecordingJson.encode(callRecordings),
    )

fun TicketEventEntity.toDomain(): TicketEvent =
    TicketEvent(
        id = id,
        type = type.toTicketEventType(),
        title = title,
        timestamp = timestamp,
        body = body,
        attachmentPath = attachmentPath,
        sortOrder = sortOrder,
        attachmentMimeType = attachmentMimeType,
        attachmentName = attachmentName,
    )

/**
 * A non-zero sortOrder already on the event wins, and only 0 falls back to the argument. For
 * example, an event with sortOrder 0 saved with argument 3 is stored as 3, while one with
 * sortOrder 5 stays 5.
 */
fun TicketEvent.toEntity(ticketId: String, sortOrder: Int): TicketEventEntity =
    TicketEventEntity(
        id = id,
        ticketId = ticketId,
        type = type.name,
        title = title,
        timestamp = timestamp,
        body = body,
        attachmentPath = attachmentPath,
        sortOrder = this.sortOrder.takeIf { it != 0 } ?: sortOrder,
        attachmentMimeType = attachmentMimeType,
        attachmentName = attachmentName,
    )

fun String.toUserRole(): UserRole =
    // Любая сохранённая роль читается как обычный пользователь.
    UserRole.USER

/**
 * valueOf throws IllegalArgumentException when the stored text matches no constant name exactly,
 * and the same holds for the two parsers below.
 */
fun String.toAccessRole(): AccessRole = AccessRole.valueOf(this)

fun String.toTicketStatus(): TicketStatus = TicketStatus.valueOf(this)

fun String.toTicketEventType(): TicketEventType = TicketEventType.valueOf(this)
