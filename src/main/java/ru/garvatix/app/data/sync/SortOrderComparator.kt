package ru.garvatix.app.data.sync

import ru.garvatix.app.data.local.TicketEventEntity

class SortOrderComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Orders entities by stored sortOrder ascending, lowest first.
    return compareValues((a as TicketEventEntity).sortOrder, (b as TicketEventEntity).sortOrder)
  }
}
