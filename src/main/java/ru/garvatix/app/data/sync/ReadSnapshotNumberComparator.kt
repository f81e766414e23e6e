package ru.garvatix.app.data.sync

import ru.garvatix.app.model.TicketSummary

class ReadSnapshotNumberComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Arguments are swapped, so higher ticket numbers come first.
    return compareValues((b as TicketSummary).number, (a as TicketSummary).number)
  }
}
