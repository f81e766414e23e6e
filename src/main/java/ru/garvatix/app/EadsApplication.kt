/*
 * Creates the notification channel once when the application process starts.
 */
package ru.garvatix.app

import android.app.Application
import ru.garvatix.app.notifications.NotificationHelper

class EadsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper(this).ensureChannel()
    }
}
