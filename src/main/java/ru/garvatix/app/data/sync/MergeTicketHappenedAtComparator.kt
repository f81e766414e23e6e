/*
 * Gives the base time ordering for merged ticket events, and equal timestamps return 0 so a
 * wrapper such as MergeTicketThenById can break the tie.
 */
package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

/**
 * Orders TicketEvent values by happenedAtEpochMillis, earliest first.
 */
class MergeTicketHappenedAtComparator : Comparator<TicketEvent> {
    override fun compare(a: TicketEvent, b: TicketEvent): Int = compareValues(a.happenedAtEpochMillis, b.happenedAtEpochMillis)
}
