/*
 * Orders ApiEventRecord values by the natural order of their silent field, returning 0 when both
 * match.
 */
package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ParsedTicketsSilentOrder : Comparator<MobileApiSyncDataSource.ApiEventRecord> {
    override fun compare(a: MobileApiSyncDataSource.ApiEventRecord, b: MobileApiSyncDataSource.ApiEventRecord): Int = compareValues(a.silent, b.silent)
}
