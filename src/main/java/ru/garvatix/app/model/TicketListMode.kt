/*
 * Ticket list view choices; three share names with TicketStatus values, plus ALL and MINE.
 */
package ru.garvatix.app.model

enum class TicketListMode {
    ALL,
    NEW,
    IN_PROGRESS,
    DONE,
    MINE
}
