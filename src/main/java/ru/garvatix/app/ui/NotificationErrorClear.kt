/*
 * Callback that clears the shared notification error by setting its state to null.
 */
package ru.garvatix.app.ui

import androidx.compose.runtime.MutableState

private class NotificationErrorClear(
    private val notificationError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        notificationError.value = null
    }
}
