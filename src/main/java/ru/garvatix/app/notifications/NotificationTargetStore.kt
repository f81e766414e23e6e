package ru.garvatix.app.notifications

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the one notification target waiting to be opened. The target is stored, so it survives a
 * restart of the process, and every instance shares one flow.
 */
class NotificationTargetStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = context.getSharedPreferences("eads_notification_target", Context.MODE_PRIVATE)
    val pending: StateFlow<NotificationTarget?> = state

    /** An intent without a ticket id (a plain launch) leaves the stored target as it is. */
    fun accept(intent: Intent?) {
        val ticketId = intent?.getStringExtra(EXTRA_TICKET_ID)?.takeIf { it.isNotBlank() } ?: return
        save(
            NotificationTarget(
                id = intent.getStringExtra(EXTRA_ID).orEmpty().ifBlank { ticketId },
                ticketId = ticketId,
                ticketNumber = intent.getStringExtra(EXTRA_TICKET_NUMBER).orEmpty(),
                routeId = intent.getStringExtra(EXTRA_ROUTE_ID).orEmpty(),
            ),
        )
    }

    fun open(item: NotificationFeedItem) {
        save(NotificationTarget(item.id, item.ticketId, item.ticketNumber, item.routeId))
    }

    fun refresh() = synchronized(state) {
        state.value = preferences.getString(KEY_TICKET_ID, null)?.let { ticketId ->
            NotificationTarget(
                id = preferences.getString(KEY_ID, null).orEmpty(),
                ticketId = ticketId,
                ticketNumber = preferences.getString(KEY_TICKET_NUMBER, null).orEmpty(),
                routeId = preferences.getString(KEY_ROUTE_ID, null).orEmpty(),
            )
        }
    }

    /** Drops the target once handled and marks its feed item read; a newer target is kept. */
    fun consume(target: NotificationTarget) = synchronized(state) {
        if (state.value == target) clear()
        NotificationFeedStore(appContext).markRead(target.id)
    }

    fun clear() = synchronized(state) {
        preferences.edit().clear().commit()
        state.value = null
    }

    private fun save(target: NotificationTarget) = synchronized(state) {
        preferences.edit()
            .putString(KEY_ID, target.id)
            .putString(KEY_TICKET_ID, target.ticketId)
            .putString(KEY_TICKET_NUMBER, target.ticketNumber)
            .putString(KEY_ROUTE_ID, target.routeId)
            .commit()
        state.value = target
    }

    companion object {
        const val EXTRA_ID = "ru.garvatix.app.extra.NOTIFICATION_ID"
        const val EXTRA_TICKET_ID = "ru.garvatix.app.extra.TICKET_ID"
        const val EXTRA_TICKET_NUMBER = "ru.garvatix.app.extra.TICKET_NUMBER"
        const val EXTRA_ROUTE_ID = "ru.garvatix.app.extra.ROUTE_ID"
        private const val KEY_ID = "id"
        private const val KEY_TICKET_ID = "ticket_id"
        private const val KEY_TICKET_NUMBER = "ticket_number"
        private const val KEY_ROUTE_ID = "route_id"
        private val state = MutableStateFlow<NotificationTarget?>(null)
    }

    init {
        refresh()
    }
}
