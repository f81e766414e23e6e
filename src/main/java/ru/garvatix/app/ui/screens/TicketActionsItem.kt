/*
 * Renders the reply controls for a ticket as a lazy list item: a hint, a send button, and photo
 * and camera buttons. The caller owns all state (comment text, sending flag) and both launchers,
 * so this item keeps none of its own. Click handlers come from helper functions that receive that
 * shared state.
 */
package ru.garvatix.app.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

/**
 * Extension on LazyItemScope, so it can only be called from a lazy list item's content.
 */
@Composable
private fun LazyItemScope.TicketActionsItem(
    canComment: Boolean,
    canSubmit: Boolean,
    comment: MutableState<String>,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    isSending: MutableState<Boolean>,
    onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>,
    photoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // When commenting is not allowed, nothing is emitted and the item takes no space.
    if (!canComment) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Можно выбрать до 10 фото. Максимум 2 МБ каждое.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // sendComment runs on every recomposition and returns the click handler. The button needs
        // canSubmit and non-blank text, so "  " keeps it disabled.
        Button(
            onClick = sendComment(coroutineScope, comment, snackbarHostState, isSending, onAction),
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit && comment.value.trim().isNotBlank(),
        ) { Text("Отправить ответ") }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The photo and camera buttons check only canSubmit, not the text, so they stay usable
            // while the comment is empty.
            OutlinedButton(
                onClick = openPhotoPicker(photoPickerLauncher),
                modifier = Modifier.weight(1f),
                enabled = canSubmit,
            ) { Text("Фото") }
            OutlinedButton(
                onClick = openCameraPermission(cameraPermissionLauncher),
                modifier = Modifier.weight(1f),
                enabled = canSubmit,
            ) { Text("Камера") }
        }
    }
}
