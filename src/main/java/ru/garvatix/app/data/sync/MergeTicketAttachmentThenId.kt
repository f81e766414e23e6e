/*
 * Wraps another TicketEvent comparator and uses its result unless it is 0, only then ordering the
 * two events by ascending id.
 */
package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

class MergeTicketAttachmentThenId(private val previous: Comparator<TicketEvent>) : Comparator<TicketEvent> {
    override fun compare(a: TicketEvent, b: TicketEvent): Int {
        val previousCompare = previous.compare(a, b)
        // The id tiebreak makes events that are equal under the previous comparator still sort
        // deterministically.
        return if (previousCompare != 0) previousCompare
        else compareValues(a.id, b.id)
    }
}
