/*
 * Decides whether this install updates through Google Play or an APK download, and opens the
 * matching update page. channel() reads the installer package, falls back to the last saved
 * channel when the installer is unknown, and stores any change in private preferences.
 * updateIntent() and openUpdate() both call channel(); they prefer the Play app's market link and
 * fall back to a web URL.
 */
package ru.garvatix.app.updates

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Play is chosen only for the exact Play Store installer package. A null or blank installer keeps
 * the previous channel, or APK when none is saved, and any other installer gives APK.
 */
fun selectUpdateChannel(installer: String?, previous: UpdateChannel?): UpdateChannel =
    when {
        installer == "com.android.vending" -> UpdateChannel.PLAY
        installer.isNullOrBlank() -> previous ?: UpdateChannel.APK
        else -> UpdateChannel.APK
    }

fun updateWebUrl(channel: UpdateChannel): String =
    when (channel) {
        UpdateChannel.PLAY -> "https://play.google.com/store/apps/details?id=ru.garvatix.app"
        UpdateChannel.APK -> "https://downloads.example/"
    }

class UpdateSource(private val context: Context) {
    fun channel(): UpdateChannel {
        val prefs = context.getSharedPreferences("eads_update_source", Context.MODE_PRIVATE)
        // A saved name that matches no enum entry becomes null, as if nothing were stored.
        val previous = prefs.getString("channel", null)?.let { saved ->
            UpdateChannel.entries.firstOrNull { it.name == saved }
        }
        // API 30 and above use getInstallSourceInfo, and older versions use the deprecated call.
        // Any exception gives null, which counts as an unknown installer.
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
        val channel = selectUpdateChannel(installer, previous)
        // Writes only when the channel changes, so repeat calls leave the preferences alone.
        if (channel != previous) prefs.edit().putString("channel", channel.name).apply()
        return channel
    }

    fun updateIntent(): Intent {
        val channel = channel()
        if (channel == UpdateChannel.PLAY) {
            val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.garvatix.app"))
                .setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The market link is used only if some activity resolves it. Otherwise, and always for
            // APK, the web URL is returned.
            if (market.resolveActivity(context.packageManager) != null) return market
        }
        return Intent(Intent.ACTION_VIEW, Uri.parse(updateWebUrl(channel))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun openUpdate() {
        try {
            context.startActivity(updateIntent())
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(updateWebUrl(channel())))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
