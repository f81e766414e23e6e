package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class DerivedEventTimeComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Orders events by happenedAtEpochMillis ascending. Non-TicketEvent arguments throw
    // ClassCastException.
    return compareValues((a as TicketEvent).happenedAtEpochMillis, (b as TicketEvent).happenedAtEpochMillis)
  }
}
