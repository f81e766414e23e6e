package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class MergeWithSortWeightComparator<T>(
    private val previousComparator: Comparator<Any?>,
    private val dataSource: LiveMailSyncDataSource,
) : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // The earlier comparator's result wins. On a tie, the event type's eventSortWeight decides,
    // lower weight first.
    var result: Int = previousComparator.compare(a, b)
    if (result == 0) {
      result = compareValues(dataSource.eventSortWeight((a as TicketEvent).type),
          dataSource.eventSortWeight((b as TicketEvent).type))
    }
    return result
  }
}
