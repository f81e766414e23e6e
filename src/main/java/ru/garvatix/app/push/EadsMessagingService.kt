package ru.garvatix.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.garvatix.app.data.local.RouteSyncHintStore
import ru.garvatix.app.sync.SyncWorkScheduler

/**
 * A push names the route that changed: it is kept as the sync hint and a quick sync of it starts.
 */
class EadsMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val routeId = message.data[KEY_ROUTE_ID]?.trim().orEmpty()
        if (routeId.isNotEmpty()) RouteSyncHintStore(this).save(routeId)
        SyncWorkScheduler.enqueueImmediate(this, routeId, quickMode = true)
    }

    private companion object {
        const val KEY_ROUTE_ID = "route_id"
    }
}
