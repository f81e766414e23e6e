/*
 * Wraps a previous event comparator. Only when that comparator returns zero does it ask the data
 * source for each event type's sort weight, and the lower weight comes first.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class DerivedEventSortWeightComparator(
    private val previousComparator: Comparator<TicketEvent>,
    private val dataSource: LiveMailSyncDataSource,
) : Comparator<TicketEvent> {
  override fun compare(a: TicketEvent, b: TicketEvent): Int {
    var result: Int = previousComparator.compare(a, b)
    if (result == 0) {
      result = compareValues(dataSource.eventSortWeight(a.type),
          dataSource.eventSortWeight(b.type))
    }
    return result
  }
}
