package ru.garvatix.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Turns on Firebase push when the app ships a Firebase configuration; without one push stays off.
 */
object FirebasePushManager {
    fun bootstrap(context: Context) {
        val app = FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
        if (app == null) {
            Log.i(TAG, "Firebase is not configured: push stays off")
            return
        }
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
    }

    private const val TAG = "FirebasePush"
}
