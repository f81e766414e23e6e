/*
 * Adds an id tiebreak to a wrapped TicketEvent comparator; for example, events with ids 3 and 7
 * that tie there compare negative.
 */
package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

class MergeTicketThenById(private val previous: Comparator<TicketEvent>) : Comparator<TicketEvent> {
    override fun compare(a: TicketEvent, b: TicketEvent): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.id, b.id)
    }
}
