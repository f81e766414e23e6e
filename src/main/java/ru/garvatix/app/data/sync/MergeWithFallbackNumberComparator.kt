package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketSummary

class MergeWithFallbackNumberComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Arguments are swapped, so tickets sort by number descending.
    return compareValues((b as TicketSummary).number, (a as TicketSummary).number)
  }
}
