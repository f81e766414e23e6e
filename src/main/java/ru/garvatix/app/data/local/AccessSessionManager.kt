/*
 * Wipes all per-session local state in one locked pass. It clears the notification stores and
 * posted notifications, stops foreground sync, clears each settings, cursor, session and queue
 * store, and finally clears the repository cache. All of this runs inside stateLock, so two clear
 * calls never interleave, and any code that synchronizes on the same lock waits for the wipe to
 * finish.
 */
package ru.garvatix.app.data.local

import android.app.NotificationManager
import android.content.Context
import ru.garvatix.app.notifications.NotificationFeedStore
import ru.garvatix.app.notifications.NotificationTargetStore
import ru.garvatix.app.sync.ForegroundSyncController

object AccessSessionManager {
    internal val stateLock = Any()

    fun clear(context: Context) {
        synchronized(stateLock) {
            // !! throws NullPointerException if there is no application context, before anything
            // is cleared.
            val appContext = context.applicationContext!!
            NotificationFeedStore(appContext).clear()
            NotificationTargetStore(appContext).clear()
            appContext.getSystemService(NotificationManager::class.java)?.cancelAll()
            ForegroundSyncController.stop(appContext)
            DutySettingsStore(appContext).clear()
            ShiftHandoffStore(appContext).clear()
            PhotoBatchStore(appContext).clearAll()
            PendingActionStore(appContext).clearAll()
            ConnectionSettingsStore(appContext).clear()
            ArchiveSelectionStore(appContext).clear()
            FolderSyncCursorStore(appContext).clearAll()
            MobileApiCursorStore(appContext).clearAll()
            MobileApiSessionStore(appContext).clear()
            TransportModeStore(appContext).clear()
            ProfileSettingsStore(appContext).clear()
            NotificationSettingsStore(appContext).clear()
            LocalAppRepository.create(appContext).clearCache()
        }
    }
}
