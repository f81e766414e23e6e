/*
 * Runs one mail sync in the background under WorkManager. It loads the saved connection and
 * profile settings and picks a route hint, taken from the work input or else from a recently
 * stored hint. It hands these to a SyncCoordinator backed by the mobile API data source, then
 * shows any notifications the sync returns. A revoked access clears the local session and ends as
 * success; any other failure asks WorkManager to retry.
 */
package ru.garvatix.app.sync

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import ru.garvatix.app.data.local.AccessSessionManager
import ru.garvatix.app.data.local.AppDatabase
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.RouteSyncHintStore
import ru.garvatix.app.data.sync.AccessRevokedException
import ru.garvatix.app.data.sync.MobileApiSyncDataSource
import ru.garvatix.app.data.sync.SyncCoordinator
import ru.garvatix.app.notifications.NotificationHelper

class MailSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    override fun doWork(): Result {
        Log.d(TAG, "Старт MailSyncWorker")
        return try {
            val connectionSettings = ConnectionSettingsStore(applicationContext).load()
            val profileSettings = ProfileSettingsStore(applicationContext).load()
            // An explicit hint in the input wins. A missing or blank one falls back to a stored
            // hint no older than ROUTE_HINT_MAX_AGE_MILLIS, and otherwise the hint stays null.
            val routeIdHint = inputData
                .getString(SyncWorkScheduler.INPUT_ROUTE_ID_HINT)
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?: RouteSyncHintStore(applicationContext).loadRecent(ROUTE_HINT_MAX_AGE_MILLIS)
            val quickMode = inputData.getBoolean(SyncWorkScheduler.INPUT_QUICK_MODE, false)

            // With no configured routes there is nothing to sync, so the work ends as success
            // rather than retry, which would only repeat the same skip.
            if (!connectionSettings.hasConfiguredRoutes()) {
                Log.d(TAG, "Пропуск синхронизации: нет сохраненного доступа")
                return Result.success()
            }

            val database = AppDatabase.getInstance(applicationContext)
            // Quick mode limits the sync to the hinted route and skips archives. Without a
            // hint, routeFilterId is null even in quick mode. isActive lets the data source
            // stop once WorkManager stops this worker.
            val coordinator = SyncCoordinator(
                dao = database.appDao(),
                dataSource = MobileApiSyncDataSource(
                    context = applicationContext,
                    dao = database.appDao(),
                    connection = connectionSettings,
                    currentProfile = profileSettings,
                    prioritizedRouteIds = routeIdHint?.let(::setOf).orEmpty(),
                    routeFilterId = routeIdHint.takeIf { quickMode },
                    syncArchives = !quickMode,
                    isActive = { !isStopped },
                ),
            )

            // force = true is passed on every run, whether the work came from the periodic or the
            // immediate request.
            val outcome = coordinator.syncIfNeeded(force = true)
            Log.d(
                TAG,
                "Синхронизация завершена: synced=${outcome.synced}, notifications=${outcome.notifications.size}",
            )
            if (outcome.notifications.isNotEmpty()) {
                NotificationHelper(applicationContext).show(outcome.notifications)
            }
            Result.success()
        } catch (throwable: Throwable) {
            // Revocation ends as success, not retry, because retrying would meet the same refusal;
            // the local session is cleared first.
            if (throwable is AccessRevokedException) {
                Log.w(TAG, "Доступ отозван, локальная сессия очищена")
                AccessSessionManager.clear(applicationContext)
                Result.success()
            } else {
                Log.e(TAG, "MailSyncWorker завершился ошибкой", throwable)
                Result.retry()
            }
        }
    }

    companion object {
        private const val TAG = "MailSyncWorker"
        /**
         * Five minutes: 5 * 60_000 ms = 300000 ms.
         */
        private const val ROUTE_HINT_MAX_AGE_MILLIS = 5 * 60_000L
    }
}
