package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders ApiEventRecord values by their silent field, using its natural ordering.
 */
class ParsedTicketsSilentOrder<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as MobileApiSyncDataSource.ApiEventRecord).silent, (b as MobileApiSyncDataSource.ApiEventRecord).silent)
}
