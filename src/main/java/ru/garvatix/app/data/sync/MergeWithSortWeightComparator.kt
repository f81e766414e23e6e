/*
 * Keeps the previous comparator's verdict. Only when that comparator returns zero does it order by
 * the data source's sort weight for each event type, lower weight first.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketEvent

class MergeWithSortWeightComparator(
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
