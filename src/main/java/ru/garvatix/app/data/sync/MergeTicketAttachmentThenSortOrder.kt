/*
 * Wraps another TicketEvent comparator and uses its result unless it is 0, only then ordering by
 * sortOrder ascending, for example among events without attachments.
 */
package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

class MergeTicketAttachmentThenSortOrder(private val previous: Comparator<TicketEvent>) : Comparator<TicketEvent> {
    override fun compare(a: TicketEvent, b: TicketEvent): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.sortOrder, b.sortOrder)
    }
}
