/*
 * Schedules MailSyncWorker through WorkManager in two ways: a unique periodic job every 15 minutes
 * after a 5-minute initial delay, and a unique one-time job. The one-time job carries a route hint
 * and a quick-mode flag as input data. Both jobs require a connected network. The two input keys
 * defined here are the ones the worker reads back.
 */
package ru.garvatix.app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncWorkScheduler {
    private const val PERIODIC_WORK_NAME = "eads-periodic-mail-sync"
    private const val IMMEDIATE_WORK_NAME = "eads-immediate-mail-sync"
    private const val PERIODIC_INITIAL_DELAY_MINUTES = 5L

    const val INPUT_ROUTE_ID_HINT = "route_id_hint"
    const val INPUT_QUICK_MODE = "quick_mode"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequestBuilder<MailSyncWorker>(
            15L,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .setInitialDelay(PERIODIC_INITIAL_DELAY_MINUTES, TimeUnit.MINUTES)
            .build()

        // UPDATE keeps a single periodic job under this name and swaps in the new request, so
        // repeated calls to schedule don't stack copies.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun enqueueImmediate(
        context: Context,
        routeIdHint: String? = null,
        quickMode: Boolean = false,
    ) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val inputData = Data.Builder()
            .putString(INPUT_ROUTE_ID_HINT, routeIdHint?.trim()?.takeIf(String::isNotBlank))
            .putBoolean(INPUT_QUICK_MODE, quickMode)
            .build()

        val request = OneTimeWorkRequestBuilder<MailSyncWorker>()
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()

        // REPLACE cancels any pending or running immediate sync under this name and enqueues this
        // request instead, so the newest hint and mode win.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
