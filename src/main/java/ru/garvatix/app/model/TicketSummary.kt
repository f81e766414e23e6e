/*
 * Holds one ticket's list data and works out who owns it. The stored owner id comes first, then
 * the stored owner name, then the name taken from the latest TAKEN event. isOwnedBy and
 * isLockedFor compare that owner with a user, and ownershipBlockedReason turns the result into the
 * message shown when an action is refused.
 */
package ru.garvatix.app.model

import ru.garvatix.app.data.sync.TicketActionType

data class TicketSummary(
    val id: String,
    val number: String,
    val address: String,
    val description: String,
    val createdAt: String,
    val ownerUserId: String?,
    val ownerName: String?,
    val status: TicketStatus,
    val routeId: String,
    val events: List<TicketEvent>,
    val callRecordings: List<CallRecording> = emptyList()
) {
    val owner: String? get() = ownerName.normalizeOptionalValue()

    fun effectiveOwnerName(): String? {
        owner?.let { return it }

        // Fallback takes the body of the last TAKEN event and strips the fixed acceptance suffix,
        // so "A принял заявку" gives "A". A body without that suffix, or a blank remainder, yields
        // null.
        return events
            .lastOrNull { it.type == TicketEventType.TAKEN }
            ?.body
            .orEmpty()
            .takeIf { body -> body.endsWith(" принял заявку") }
            ?.removeSuffix(" принял заявку")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    fun effectiveOwnerUserId(): String? {
        return ownerUserId.normalizeOptionalValue()
    }

    fun isOwnedBy(user: AppUser): Boolean {
        // An owner id always takes precedence over names. If there is neither an id nor a name,
        // the result is false.
        effectiveOwnerUserId()?.let { ownerUserId ->
            return ownerUserId == user.id.trim()
        }

        val ownerName = effectiveOwnerName() ?: return false
        return ownerName.normalizePersonName() == user.fullName.normalizePersonName()
    }

    fun isLockedFor(user: AppUser): Boolean {
        effectiveOwnerUserId()?.let { ownerUserId ->
            return ownerUserId != user.id.trim()
        }

        // With no known owner the ticket is not locked, so isOwnedBy and isLockedFor can both
        // return false.
        val ownerName = effectiveOwnerName() ?: return false
        return ownerName.normalizePersonName() != user.fullName.normalizePersonName()
    }

    fun ownershipBlockedReason(action: TicketActionType, user: AppUser): String? {
        val hasTakenEvent = events.any { it.type == TicketEventType.TAKEN }
        val ownerName = effectiveOwnerName()
        val ownerText = ownerName ?: "другого сотрудника"

        // Taking is refused only when the ticket was already taken and someone else owns it. Every
        // other action first needs a TAKEN event.
        return when (action) {
            TicketActionType.TAKEN -> {
                if (!hasTakenEvent || !isLockedFor(user)) null else "Заявка в работе у $ownerText"
            }
            else -> {
                when {
                    !hasTakenEvent -> "Сначала примите заявку"
                    isLockedFor(user) -> "Заявка в работе у $ownerText"
                    else -> null
                }
            }
        }
    }

    private fun String?.normalizePersonName(): String {
        return this.orEmpty()
            .trim()
            .lowercase()
    }

    // Blank values and the literal "null" count as missing.
    private fun String?.normalizeOptionalValue(): String? {
        return this
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.takeIf { !it.equals("null", ignoreCase = true) }
    }
}
