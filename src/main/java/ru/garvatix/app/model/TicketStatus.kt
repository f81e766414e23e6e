/*
 * Three ticket states; declaration order gives NEW ordinal 0 through DONE ordinal 2.
 */
package ru.garvatix.app.model

enum class TicketStatus {
    NEW,
    IN_PROGRESS,
    DONE
}
