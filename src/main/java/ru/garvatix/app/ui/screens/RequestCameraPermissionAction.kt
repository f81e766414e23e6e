/*
 * Turns the camera-permission launcher into a plain callback; the granted or denied result goes to
 * the launcher's registered handler.
 */
package ru.garvatix.app.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher

class RequestCameraPermissionAction(
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : () -> Unit {
    override fun invoke() = cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
}
