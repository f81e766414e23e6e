package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

/**
 * Consulted only when previous returns 0. Within the same attachment key, lower sortOrder sorts
 * first.
 */
class MergeTicketAttachmentThenSortOrder<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((a as TicketEvent).sortOrder, (b as TicketEvent).sortOrder)
    }
}
