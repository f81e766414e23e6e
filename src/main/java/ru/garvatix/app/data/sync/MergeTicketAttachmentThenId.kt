package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

/**
 * Final tie-break: when previous returns 0, id decides, so the result does not depend on input
 * order.
 */
class MergeTicketAttachmentThenId<T>(private val previous: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((a as TicketEvent).id, (b as TicketEvent).id)
    }
}
