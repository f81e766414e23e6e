/*
 * Orders ticket events by happenedAtEpochMillis ascending, so 1000 precedes 2000.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class MergeWithHappenedAtComparator : Comparator<TicketEvent> {
  override fun compare(a: TicketEvent, b: TicketEvent): Int {
    return compareValues(a.happenedAtEpochMillis, b.happenedAtEpochMillis)
  }
}
