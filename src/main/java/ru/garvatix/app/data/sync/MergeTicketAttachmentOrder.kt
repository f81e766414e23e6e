package ru.garvatix.app.data.sync

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.garvatix.app.model.TicketEvent

// Events without an attachment sort before events with one.
class MergeTicketAttachmentOrder : Comparator<TicketEvent> {
    /**
     * A null or blank attachmentPath counts as no attachment (key 0). Any other path is key 1.
     */
    override fun compare(a: TicketEvent, b: TicketEvent): Int = compareValues(if (a.attachmentPath.isNullOrBlank()) 0 else 1, if (b.attachmentPath.isNullOrBlank()) 0 else 1)
}
