/*
 * Runs the previous event comparator first and falls back to ascending event id only on a tie.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class MergeWithIdComparator(
    private val previousComparator: Comparator<TicketEvent>,
) : Comparator<TicketEvent> {
  override fun compare(a: TicketEvent, b: TicketEvent): Int {
    val result: Int = previousComparator.compare(a, b)
    return if (result != 0) result else compareValues(a.id, b.id)
  }
}
