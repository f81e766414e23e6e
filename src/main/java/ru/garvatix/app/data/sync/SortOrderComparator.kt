/*
 * Orders ticket event entities by sortOrder ascending, smallest value first.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.data.local.TicketEventEntity

class SortOrderComparator : Comparator<TicketEventEntity> {
  override fun compare(a: TicketEventEntity, b: TicketEventEntity): Int {
    return compareValues(a.sortOrder, b.sortOrder)
  }
}
