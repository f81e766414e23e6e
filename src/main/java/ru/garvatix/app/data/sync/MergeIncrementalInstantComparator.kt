package ru.garvatix.app.data.sync

class MergeIncrementalInstantComparator<T>() : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    // Orders parsed mail events by instant ascending, earliest first.
    return compareValues((a as LiveMailSyncDataSource.ParsedMailEvent).instant, (b as LiveMailSyncDataSource.ParsedMailEvent).instant)
  }
}
