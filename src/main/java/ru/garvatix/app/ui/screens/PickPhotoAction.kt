/*
 * Turns a launcher for picking several images into a plain callback that opens it for any image
 * type.
 */
package ru.garvatix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class PickPhotoAction(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>
) : () -> Unit {
    override fun invoke() = photoPickerLauncher.launch("image/*")
}
