/*
 * Pairs whether a sync happened with the notifications it produced.
 */
package ru.garvatix.app.data.sync

data class SyncOutcome(
    val synced: Boolean,
    val notifications: List<SyncNotification>
)
