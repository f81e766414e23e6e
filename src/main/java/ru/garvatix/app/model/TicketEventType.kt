/*
 * Kinds of ticket history entries, from creation through transfers, comments and completion.
 */
package ru.garvatix.app.model

enum class TicketEventType {
    CREATED,
    TAKEN,
    ARRIVED,
    TRANSFER_UK,
    TRANSFER_RSO,
    COMMENT,
    DONE
}
