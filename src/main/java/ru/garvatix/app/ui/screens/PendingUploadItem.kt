/*
 * Renders a list item with photo upload progress and error texts and, while photos are pending and
 * nothing is sending, a button that retries the upload. Its state is held in MutableState values
 * shared with the caller. isSending hides the retry while an upload runs, and photoProgress and
 * photoError carry the texts shown here. A retry rebuilds attachments from the stored on-scene
 * photos and sends them with the current comment through onPhotos on the IO dispatcher.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.sync.TicketAttachment

/** Photo upload status, plus a retry button while a photo upload is pending. */
private class PendingUploadItem(
    private val pendingPhotoCount: Int,
    private val photoProgress: MutableState<String?>,
    private val photoError: MutableState<String?>,
    private val isSending: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val context: android.content.Context,
    private val comment: MutableState<String>,
    private val onPhotos: suspend (List<TicketAttachment>, String?, (Int, Int) -> Unit) -> Result<Unit>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        photoProgress.value?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        photoError.value?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The button is hidden while isSending is true, and the click sets it at the start of its
        // coroutine.
        if (pendingPhotoCount > 0 && !isSending.value) {
            Text("Незавершённая отправка: $pendingPhotoCount фото")
            TextButton(
                onClick = {
                    coroutineScope.launch {
                        // Clears the previous error and progress texts so old results do not show
                        // during the new attempt.
                        isSending.value = true
                        photoError.value = null
                        photoProgress.value = null

                        val ctx = context
                        val cr = ctx.contentResolver

                        // Rebuild the attachment list from the stored photos.
                        val uris = ctx.photoStore.listFilesSorted(PhotoStore.Kind.TAKEN_ON_SCENE)
                        val attachments = uris.mapIndexed { idx, uri ->
                            val base = uri.lastPathSegment?.substringAfterLast('/') ?: "photo_$idx.jpg"
                            ru.garvatix.app.data.sync.TicketAttachment(
                                displayName = base,
                                uri = uri.toString(),
                                mimeType = cr.getType(uri) ?: "application/octet-stream",
                                sizeBytes = uri.length(cr),
                                createdAtMs = extractTimestampMs(base),
                            )
                        }

                        val result = withContext(Dispatchers.IO) {
                            // Each progress callback overwrites the text; for example, done 3 of
                            // total 5 shows 3/5.
                            onPhotos(attachments, comment.value) { done, total ->
                                photoProgress.value = "Отправка фото… $done/$total"
                            }
                        }

                        // Both outcomes reset the flag and the progress text, so the retry button
                        // can appear again.
                        isSending.value = false
                        photoProgress.value = null
                        if (result.isFailure) {
                            // Shows the exception's message, or a fixed error text when the
                            // message is null.
                            photoError.value = result.exceptionOrNull()?.message ?: "Ошибка отправки фото"
                        } else {
                            photoError.value = null
                            // On success the progress field is reused for the confirmation text,
                            // which the snackbar also shows.
                            photoProgress.value = "Фото отправлены"
                            snackbarHostState.showSnackbar("Фото отправлены")
                        }
                    }
                },
                content = { Text("Повторить загрузку фото") },
            )
        }
    }
}
