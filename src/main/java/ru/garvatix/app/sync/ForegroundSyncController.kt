package ru.garvatix.app.sync

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Starts and stops the foreground sync service that runs while the user is on duty.
 */
object ForegroundSyncController {
    fun start(context: Context) {
        // Android refuses a foreground service started from the background; the app carries on and
        // the periodic job keeps syncing.
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, MailSyncForegroundService::class.java))
        }.onFailure { Log.w("ForegroundSync", "Foreground sync service was not started", it) }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, MailSyncForegroundService::class.java))
    }
}
