package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

// Events without an attachment sort before events with one.
class MergeTicketAttachmentOrder<T> : Comparator<Any?> {
    /**
     * A null or blank attachmentPath counts as no attachment (key 0). Any other path is key 1.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(if ((a as TicketEvent).attachmentPath.isNullOrBlank()) 0 else 1, if ((b as TicketEvent).attachmentPath.isNullOrBlank()) 0 else 1)
}
