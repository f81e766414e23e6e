/*
 * Runs a foreground service that repeatedly syncs through a SyncCoordinator on the IO dispatcher,
 * shows any notifications the sync returns, and keeps an ongoing low-priority status notification
 * updated with the latest result. onCreate creates the channel and enters the foreground before
 * onStartCommand launches the single polling coroutine. Each pass reloads settings, picks the next
 * delay from the outcome, and doubles the delay after failures up to a cap. The loop ends itself
 * with stopSelf and break when no routes are configured or access is revoked, while onDestroy
 * cancels the coroutine and its scope.
 */
package ru.garvatix.app.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import ru.garvatix.app.R
import ru.garvatix.app.data.local.AccessSessionManager
import ru.garvatix.app.data.local.AppDatabase
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.RouteSyncHintStore
import ru.garvatix.app.data.sync.AccessRevokedException
import ru.garvatix.app.data.sync.MobileApiSyncDataSource
import ru.garvatix.app.data.sync.SyncCoordinator
import ru.garvatix.app.notifications.NotificationHelper

class MailSyncForegroundService : Service() {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope, and all sync work runs off the
     * main thread on Dispatchers.IO.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var syncJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        ensureServiceChannel()
        // The service enters the foreground as soon as it is created, so it is already there when
        // the first sync pass starts.
        startForegroundNotification("Подключение к каналу заявок")
        Log.d(TAG, "Foreground service создан")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start while the loop runs launches no second loop. A null or finished job,
        // for example after the loop broke out, lets a new loop start.
        if (syncJob?.isActive == true) {
            Log.d(TAG, "Foreground service уже работает")
            return START_STICKY
        }

        syncJob = serviceScope.launch {
            // The first pass always waits at least this 5 s default, and the value is replaced
            // after every pass.
            var pollIntervalMs = FAST_POLL_INTERVAL_MS

            val notificationHelper = NotificationHelper(applicationContext)
            val routeSyncHintStore = RouteSyncHintStore(applicationContext)

            while (true) {
                try {
                    // Settings are reloaded on every pass, so changes take effect on the next pass
                    // without restarting the service.
                    val connectionSettings = ConnectionSettingsStore(applicationContext).load()
                    val profileSettings = ProfileSettingsStore(applicationContext).load()
                    if (!connectionSettings.hasConfiguredRoutes()) {
                        Log.d(TAG, "Остановка foreground service: доступ не настроен")
                        stopSelf()
                        break
                    }

                    Log.d(TAG, "Foreground sync: старт")
                    // The hint is queried with a five-minute age limit, and a returned route id is
                    // passed below as the only prioritized route.
                    val latestRouteHint = routeSyncHintStore.loadRecent(ROUTE_HINT_MAX_AGE_MILLIS)
                    val dataSource = MobileApiSyncDataSource(
                        context = applicationContext,
                        dao = AppDatabase.getInstance(applicationContext).appDao(),
                        connection = connectionSettings,
                        currentProfile = profileSettings,
                        prioritizedRouteIds = latestRouteHint?.let { setOf(it) } ?: emptySet(),
                        null,
                        false,
                        isActive = { isActive },
                    )
                    val coordinator = SyncCoordinator(
                        dao = AppDatabase.getInstance(applicationContext).appDao(),
                        dataSource = dataSource,
                    )
                    // force = true asks for a sync on every pass, not only when the coordinator
                    // would judge one due.
                    val outcome = coordinator.syncIfNeeded(force = true)
                    Log.d(
                        TAG,
                        "Foreground sync: synced=${outcome.synced}, notifications=${outcome.notifications.size}",
                    )
                    // New notifications switch polling to 3 s. A quiet pass uses 5 s while a
                    // recent route hint exists and 10 s otherwise, so any success undoes the
                    // earlier backoff.
                    if (outcome.notifications.isNotEmpty()) {
                        notificationHelper.show(outcome.notifications)
                        pollIntervalMs = BURST_POLL_INTERVAL_MS
                    } else {
                        pollIntervalMs = if (latestRouteHint != null) {
                            FAST_POLL_INTERVAL_MS
                        } else {
                            NORMAL_POLL_INTERVAL_MS
                        }
                    }
                    // This reposts under the same notification id and replaces the status text,
                    // and setOnlyAlertOnce keeps these updates silent.
                    startForegroundNotification("Последняя синхронизация: ${formatNow()}")
                } catch (error: Throwable) {
                    // The service's destroy cancels the loop: that ends it, and is no sync error.
                    if (error is CancellationException) throw error
                    if (error is AccessRevokedException) {
                        Log.w(TAG, "Доступ отозван, foreground service останавливается")
                        // The stored session is cleared before stopping, and break ensures no
                        // further pass runs after stopSelf.
                        AccessSessionManager.clear(applicationContext)
                        stopSelf()
                        break
                    }

                    Log.e(TAG, "Foreground sync завершился ошибкой", error)
                    startForegroundNotification("Ошибка синхронизации канала заявок")
                    // Backoff example: from 3 000 ms the failures give 6 000, 12 000, 24 000, 48
                    // 000, then 60 000 ms; from 10 000 ms they give 20 000, 40 000, then 60 000
                    // ms.
                    pollIntervalMs = (pollIntervalMs * 2).coerceAtMost(MAX_POLL_INTERVAL_MS)
                }

                // Cancellation from onDestroy usually lands here or inside the sync, and the catch
                // above rethrows it.
                delay(pollIntervalMs)
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope would also cancel the job, and cancelling the job first is
        // harmless.
        syncJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
        Log.d(TAG, "Foreground service остановлен")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundNotification(text: String) {
        ServiceCompat.startForeground(
            this,
            SERVICE_NOTIFICATION_ID,
            buildServiceNotification(text),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the data sync type is declared, and older versions receive 0.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            },
        )
    }

    private fun buildServiceNotification(text: String): Notification =
        NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ЕАДС: канал заявок активен")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    private fun ensureServiceChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            "Служебная синхронизация ЕАДС",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Фоновая синхронизация новых заявок"
        }
        // createNotificationChannel is called on every onCreate, and recreating a channel with an
        // existing id keeps it registered.
        manager?.createNotificationChannel(channel)
    }

    /**
     * Formats the current instant as day.month.year hour:minute:second in the device's default
     * time zone.
     */
    private fun formatNow(): String {
        return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.now())
    }

    companion object {
        private const val TAG = "MailSyncService"
        private const val SERVICE_CHANNEL_ID = "eads_sync_service"
        private const val SERVICE_NOTIFICATION_ID = 2001
        /**
         * The delays run from 3 s after notifications, through 5 s with a recent hint and 10 s
         * otherwise, up to the 60 s cap for error backoff.
         */
        private const val BURST_POLL_INTERVAL_MS = 3_000L
        private const val FAST_POLL_INTERVAL_MS = 5_000L
        private const val NORMAL_POLL_INTERVAL_MS = 10_000L
        private const val MAX_POLL_INTERVAL_MS = 60_000L
        private const val ROUTE_HINT_MAX_AGE_MILLIS = 5 * 60 * 1000L
    }
}
