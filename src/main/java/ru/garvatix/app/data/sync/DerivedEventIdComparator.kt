package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class DerivedEventIdComparator<T>(
    private val previousComparator: Comparator<Any?>,
) : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    val result: Int = previousComparator.compare(a, b)
    // Last tiebreak: events equal on earlier keys are ordered by id ascending.
    return if (result != 0) result else compareValues((a as TicketEvent).id, (b as TicketEvent).id)
  }
}
