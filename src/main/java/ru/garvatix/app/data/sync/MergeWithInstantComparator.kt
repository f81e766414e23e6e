package ru.garvatix.app.data.sync

class MergeWithInstantComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Earliest instant first. Non-ParsedMailEvent arguments throw ClassCastException.
    return compareValues((a as LiveMailSyncDataSource.ParsedMailEvent).instant, (b as LiveMailSyncDataSource.ParsedMailEvent).instant)
  }
}
