/*
 * A callable that clears the selected attachment by setting the shared path state to null.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ClearSelectedAttachment(
    val selectedAttachmentPath: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        selectedAttachmentPath.value = null
    }
}
