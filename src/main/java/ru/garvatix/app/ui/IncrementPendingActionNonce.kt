/*
 * Bumps a Compose counter so that anything observing it sees a change.
 */
package ru.garvatix.app.ui

import androidx.compose.runtime.MutableState

internal fun incrementPendingActionNonce(pendingActionNonce: MutableState<Int>) {
    pendingActionNonce.value += 1
}
