/*
 * Callable object that writes each Boolean it receives straight into the shared-device state.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SharedDeviceToggle(private val isSharedDevice: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        isSharedDevice.value = checked
    }
}
