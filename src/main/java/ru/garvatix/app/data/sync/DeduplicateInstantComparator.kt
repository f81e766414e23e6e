package ru.garvatix.app.data.sync

class DeduplicateInstantComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Earliest instant first. A non-ParsedMailEvent argument throws ClassCastException.
    return compareValues((a as LiveMailSyncDataSource.ParsedMailEvent).instant, (b as LiveMailSyncDataSource.ParsedMailEvent).instant)
  }
}
