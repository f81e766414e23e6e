/*
 * Compares parsed mail events only by instant, so events with equal instants compare as zero.
 */
package ru.garvatix.app.data.sync

class DeduplicateInstantComparator : Comparator<LiveMailSyncDataSource.ParsedMailEvent> {
  override fun compare(a: LiveMailSyncDataSource.ParsedMailEvent, b: LiveMailSyncDataSource.ParsedMailEvent): Int {
    // Earliest instant first.
    return compareValues(a.instant, b.instant)
  }
}
