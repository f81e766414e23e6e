package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

/**
 * Orders TicketEvent values by happenedAtEpochMillis, earliest first. Ties compare as equal here.
 */
class ParsedTicketsHappenedAt<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as TicketEvent).happenedAtEpochMillis, (b as TicketEvent).happenedAtEpochMillis)
}
