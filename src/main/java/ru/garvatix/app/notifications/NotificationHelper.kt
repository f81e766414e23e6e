/*
 * Turns sync notifications into posted system notifications and entries in the in-app feed. show()
 * first hands the ticket notices to NotificationFeedStore. It then reads the only-created setting,
 * makes sure the channel exists, and filters the notices by that setting and by
 * NotificationDedupStore. Each notice that remains gets a tap intent whose extras use the keys
 * NotificationTargetStore.accept reads back. After the post, the notice is marked shown, so a
 * later sync carrying the same id is not posted again.
 */
package ru.garvatix.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.garvatix.app.MainActivity
import ru.garvatix.app.R
import ru.garvatix.app.data.local.NotificationSettingsStore
import ru.garvatix.app.data.sync.SyncNotification
import ru.garvatix.app.model.TicketEventType

/**
 * Posts the system notifications of new ticket events and fills the in-app feed.
 */
class NotificationHelper(context: Context) {
    private val appContext = context.applicationContext

    fun ensureChannel() {
        // When a channel with this id already exists, Android keeps the user's importance setting,
        // so show() can call this before every batch. A missing NotificationManager leaves the
        // call a no-op.
        appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Заявки", NotificationManager.IMPORTANCE_HIGH),
        )
    }

    /**
     * Ticket events go to the feed; each one not shown within the dedup window is posted, unless
     * "only created" is set and it is not a new ticket. A notice with no ticket (an app update) is
     * posted only.
     */
    fun show(notifications: List<SyncNotification>) {
        val ticketNotifications = notifications.filter { it.ticketId.isNotBlank() }
        // The feed's own items, looked up by notification id, give the tap intent its id and
        // route. A notice with no feed item falls back to its own id and an empty route.
        val feedItems = NotificationFeedStore(appContext).add(ticketNotifications).associateBy { it.id }
        val onlyCreated = NotificationSettingsStore(appContext).loadOnlyCreated()
        val dedupStore = NotificationDedupStore(appContext)
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is created before any post.
        ensureChannel()
        notifications
            .filter { !onlyCreated || it.ticketId.isBlank() || it.eventType == TicketEventType.CREATED.name }
            .filter { dedupStore.shouldShow(it.id) }
            .forEach { notification ->
                val intent = Intent(appContext, MainActivity::class.java).apply {
                    // NEW_TASK is needed to start an activity from the application context.
                    // SINGLE_TOP hands the intent to a MainActivity already on top instead of
                    // stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(NotificationTargetStore.EXTRA_ID, feedItems[notification.id]?.id ?: notification.id)
                    putExtra(NotificationTargetStore.EXTRA_TICKET_ID, notification.ticketId)
                    putExtra(NotificationTargetStore.EXTRA_TICKET_NUMBER, notification.ticketNumber)
                    putExtra(NotificationTargetStore.EXTRA_ROUTE_ID, feedItems[notification.id]?.routeId.orEmpty())
                }
                // The same number serves as the PendingIntent request code and the notification
                // id. A second notice with the same id replaces the first, and FLAG_UPDATE_CURRENT
                // swaps in its extras. Different ids whose hashes are equal also share one slot.
                val requestCode = notification.id.hashCode()
                val contentIntent = PendingIntent.getActivity(
                    appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val built = NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
                    .setWhen(notification.happenedAtEpochMillis.takeIf { it > 0L } ?: System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .build()
                // Without the notification permission the post is refused; the feed still has it.
                runCatching { NotificationManagerCompat.from(appContext).notify(requestCode, built) }
                // The id is marked even when notify threw, so a refused post is not tried again on
                // the next sync.
                dedupStore.markShown(notification.id)
            }
    }

    private companion object {
        /**
         * Android keys the user's channel settings by this id.
         */
        const val CHANNEL_ID = "eads_tickets"
    }
}
