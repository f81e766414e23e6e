/*
 * Starts sending the picked photos by passing every piece of screen state unchanged to
 * sendPhotosFromUris, with null as its last argument.
 */
package ru.garvatix.app.ui.screens

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import ru.garvatix.app.data.sync.TicketAttachment

/**
 * State arrives as MutableState holders rather than values, so anything the callee writes to them
 * reaches the screen that owns them.
 */
private suspend fun sendPickedPhotos(
    snackbarHostState: SnackbarHostState,
    isSending: MutableState<Boolean>,
    photoError: MutableState<String?>,
    photoProgress: MutableState<String?>,
    context: Context,
    comment: MutableState<String>,
    onPhotos: suspend (List<TicketAttachment>, String, (Int, Int) -> Unit) -> Result<Unit>,
) {
    // No URI list is passed; the trailing flag keeps its default.
    sendPhotosFromUris(
        snackbarHostState,
        isSending,
        photoError,
        photoProgress,
        context,
        comment,
        onPhotos,
        null
    )
}
