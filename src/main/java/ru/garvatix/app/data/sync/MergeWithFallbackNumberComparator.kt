/*
 * Orders ticket summaries by largest number first: given 3 and 9, 9 comes first.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketSummary

class MergeWithFallbackNumberComparator : Comparator<TicketSummary> {
  override fun compare(a: TicketSummary, b: TicketSummary): Int {
    return compareValues(b.number, a.number)
  }
}
