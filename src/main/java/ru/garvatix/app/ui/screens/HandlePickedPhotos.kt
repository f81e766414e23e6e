/*
 * Hands the picked image URIs and the screen's photo, sending and comment state straight on to
 * sendPhotosFromUris. It passes every argument by name and adds no logic of its own.
 */
package ru.garvatix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.Result
import ru.garvatix.app.data.sync.TicketAttachment

internal suspend fun handlePickedPhotos(
    uris: List<Uri>,
    snackbarHostState: SnackbarHostState,
    isSending: MutableState<Boolean>,
    photoError: MutableState<String?>,
    photoProgress: MutableState<String?>,
    context: Context,
    comment: MutableState<String>,
    onPhotos: suspend (List<TicketAttachment>, String, (Int, Int) -> Unit) -> Result<Unit>,
) = sendPhotosFromUris(
    snackbarHostState = snackbarHostState,
    isSending = isSending,
    photoError = photoError,
    photoProgress = photoProgress,
    context = context,
    comment = comment,
    onPhotos = onPhotos,
    uris = uris
)
