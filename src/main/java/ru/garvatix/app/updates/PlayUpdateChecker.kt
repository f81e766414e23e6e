/*
 * Asks the Play update service whether a newer build exists, records the offered version code, and
 * posts a notification when that code is above 20038. It runs only when UpdateSource reports the
 * PLAY channel. A companion AtomicBoolean shared by every instance allows one query at a time; it
 * is cleared when the task completes or when creating the task throws.
 */
package ru.garvatix.app.updates

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.concurrent.atomic.AtomicBoolean
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.sync.SyncNotification
import ru.garvatix.app.notifications.NotificationHelper

class PlayUpdateChecker(private val context: Context) {
    fun check() {
        // compareAndSet claims the flag only if it was false, so a call made while a query is
        // pending returns at once.
        if (UpdateSource(context).channel() != UpdateChannel.PLAY || !inFlight.compareAndSet(false, true)) return
        runCatching { AppUpdateManagerFactory.create(context).appUpdateInfo }
            .onSuccess { task ->
                task.addOnCompleteListener { inFlight.set(false) }
                task.addOnSuccessListener { info ->
                    val available = info.updateAvailability() in setOf(
                        UpdateAvailability.UPDATE_AVAILABLE,
                        UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS,
                    )
                    if (available || info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                        // Stores the offered code when an update is available and null when none
                        // is; other availability states leave the store unchanged.
                        AppVersionNoticeStore(context).savePlayVersion(info.availableVersionCode().takeIf { available })
                    }
                    if (!available || info.availableVersionCode() <= 20038) return@addOnSuccessListener
                    val now = System.currentTimeMillis()
                    NotificationHelper(context).show(listOf(SyncNotification(
                        "play-update-${info.availableVersionCode()}-${now / 3_600_000L}",
                        "", "", "APP_UPDATE_REQUIRED", "Обновите приложение ЕАДС",
                        "Новая версия доступна в Google Play. Откройте приложение для обновления.",
                        now,
                    )))
                }
            }
            .onFailure { inFlight.set(false) }
    }

    private companion object { val inFlight = AtomicBoolean(false) }
}
