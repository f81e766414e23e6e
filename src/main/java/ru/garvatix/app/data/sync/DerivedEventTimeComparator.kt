/*
 * Base event comparator. Equal happen times return zero, which leaves ties for a wrapping
 * comparator to break.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class DerivedEventTimeComparator : Comparator<TicketEvent> {
  override fun compare(a: TicketEvent, b: TicketEvent): Int {
    // Orders events by happenedAtEpochMillis ascending.
    return compareValues(a.happenedAtEpochMillis, b.happenedAtEpochMillis)
  }
}
