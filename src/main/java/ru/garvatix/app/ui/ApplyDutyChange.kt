/*
 * Applies the stored duty state with a false flag and then re-bootstraps push registration,
 * holding isDutyChanging true for the whole span.
 */
package ru.garvatix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.garvatix.app.data.local.DutySettingsStore
import ru.garvatix.app.push.FirebasePushManager

private fun applyDutyChange(
    context: Context,
    isDutyChanging: MutableState<Boolean>,
    dutySettingsStore: DutySettingsStore,
    isOnDuty: MutableState<Boolean>
) {
    isDutyChanging.value = true
    try {
        applyDutyState(dutySettingsStore, context, isOnDuty, false)
        FirebasePushManager.bootstrap(context)
    } finally {
        // Runs even when either call throws, so the flag is always reset.
        isDutyChanging.value = false
    }
}
