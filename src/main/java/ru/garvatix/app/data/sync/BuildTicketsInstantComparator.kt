/*
 * Orders parsed mail events by their instant, earliest first, when sorting a list.
 */
package ru.garvatix.app.data.sync

class BuildTicketsInstantComparator : Comparator<LiveMailSyncDataSource.ParsedMailEvent> {
  override fun compare(a: LiveMailSyncDataSource.ParsedMailEvent, b: LiveMailSyncDataSource.ParsedMailEvent): Int {
    return compareValues(a.instant, b.instant)
  }
}
