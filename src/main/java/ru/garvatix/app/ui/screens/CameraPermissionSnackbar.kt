/*
 * Shows a fixed snackbar message saying that camera access is denied.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraPermissionDenied(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Доступ к камере не разрешен")
}
