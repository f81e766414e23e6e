/*
 * Lists six kinds of ticket action, from taking a ticket to commenting.
 */
package ru.garvatix.app.data.sync

enum class TicketActionType {
    TAKEN,
    ARRIVED,
    TRANSFER_UK,
    TRANSFER_RSO,
    DONE,
    COMMENT,
}
