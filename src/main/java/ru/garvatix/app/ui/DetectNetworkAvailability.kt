/*
 * Asks NetworkAvailabilityProbe to detect network availability for the given context and returns
 * its result unchanged.
 */
package ru.garvatix.app.ui

import android.content.Context
import ru.garvatix.app.network.NetworkAvailability
import ru.garvatix.app.network.NetworkAvailabilityProbe

/** Проверяет доступность сети. */
internal suspend fun detectNetworkAvailability(context: Context): NetworkAvailability {
    return NetworkAvailabilityProbe.detect(context)
}
