package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class DerivedEventSortWeightComparator<T>(
    private val previousComparator: Comparator<Any?>,
    private val dataSource: LiveMailSyncDataSource,
) : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // A nonzero result from previousComparator passes through. Ties are ordered by the type's
    // eventSortWeight, lower first.
    var result: Int = previousComparator.compare(a, b)
    if (result == 0) {
      result = compareValues(dataSource.eventSortWeight((a as TicketEvent).type),
          dataSource.eventSortWeight((b as TicketEvent).type))
    }
    return result
  }
}
