/*
 * Orders ticket summaries by number descending, e.g. number 12 before number 5.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketSummary

class ReadSnapshotNumberComparator : Comparator<TicketSummary> {
  override fun compare(a: TicketSummary, b: TicketSummary): Int {
    return compareValues(b.number, a.number)
  }
}
