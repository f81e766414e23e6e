/*
 * A progress callback of shape (sent, total) that writes a formatted count, such as 2 / 5, into
 * shared state.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class PhotoSendProgressUpdater(
    val photoProgress: MutableState<String?>,
) : (Int, Int) -> Unit {
    override operator fun invoke(sent: Int, total: Int) {
        photoProgress.value = "Отправлено фото: $sent / $total"
    }
}
