/*
 * Hosts the Compose UI and defers notification permission and background setup through a
 * main-thread handler, so neither runs during the first frame. Notification intents from both
 * launch and onNewIntent pass through acceptNotification, which stores the target only while
 * AppVersionNoticeStore reports no required version. Each resume runs PlayUpdateChecker.
 * Foreground sync is started or stopped from saved connection and duty settings.
 */
package ru.garvatix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.DutySettingsStore
import ru.garvatix.app.notifications.NotificationTargetStore
import ru.garvatix.app.push.FirebasePushManager
import ru.garvatix.app.sync.ForegroundSyncController
import ru.garvatix.app.sync.SyncWorkScheduler
import ru.garvatix.app.ui.EadsApp
import ru.garvatix.app.updates.PlayUpdateChecker

class MainActivity : ComponentActivity() {
    private val launchHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        acceptNotification(intent)
        setContent { EadsApp() }
        // The permission request fires 2 s after onCreate and the background bootstrap at 4 s;
        // onDestroy drops both if the activity ends sooner.
        launchHandler.postDelayed(::requestNotificationPermissionIfNeeded, NOTIFICATION_PERMISSION_DELAY_MILLIS)
        launchHandler.postDelayed(::bootstrapBackgroundFeatures, BACKGROUND_BOOTSTRAP_DELAY_MILLIS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent() pointing at the newest one rather than the
        // launch intent.
        setIntent(intent)
        acceptNotification(intent)
    }

    override fun onResume() {
        super.onResume()
        PlayUpdateChecker(applicationContext).check()
    }

    private fun acceptNotification(intent: Intent?) {
        // A non-null required version clears any stored target instead of recording the new
        // intent.
        if (AppVersionNoticeStore(this).requiredVersion() == null) {
            NotificationTargetStore(this).accept(intent)
        } else {
            NotificationTargetStore(this).clear()
        }
    }

    override fun onDestroy() {
        // Clearing every pending callback keeps the delayed permission request and bootstrap from
        // running on a destroyed activity.
        launchHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (AppVersionNoticeStore(this).requiredVersion() != null) {
            // Пока требуется обновление, разрешение не запрашиваем.
            return
        }
        // POST_NOTIFICATIONS needs a runtime request only from API 33 (Tiramisu); older versions
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATIONS,
            )
        }
    }

    private fun syncForegroundServiceFromSettings() {
        val connection = ConnectionSettingsStore(this).load()
        val onDuty = DutySettingsStore(this).load()
        // Both conditions must hold: with routes configured but off duty, or on duty with no
        // routes, the service is stopped, so each call brings it in line with current settings.
        if (connection.hasConfiguredRoutes() && onDuty) {
            ForegroundSyncController.start(this)
        } else {
            ForegroundSyncController.stop(this)
        }
    }

    /**
     * Periodic work is scheduled and push is bootstrapped before the foreground service state is
     * reconciled.
     */
    private fun bootstrapBackgroundFeatures() {
        SyncWorkScheduler.schedule(this)
        FirebasePushManager.bootstrap(this)
        syncForegroundServiceFromSettings()
    }

    private companion object {
        /**
         * Request code passed to requestPermissions to identify this notification permission
         * prompt.
         */
        private const val REQUEST_NOTIFICATIONS = 1001
        private const val NOTIFICATION_PERMISSION_DELAY_MILLIS = 2_000L
        private const val BACKGROUND_BOOTSTRAP_DELAY_MILLIS = 4_000L
    }
}
