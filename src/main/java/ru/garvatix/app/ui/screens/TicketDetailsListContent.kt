/*
 * Lays out the ticket details screen as seven lazy list items in a fixed order: info, photos,
 * actions, comment input, comment sending, transfer, then the non-owner message. It adds no logic
 * of its own and only passes the screen's state and callbacks out to the item composables. Several
 * items receive the same MutableState objects, coroutine scope and snackbar host. A value written
 * by one item, such as isSending or comment, is therefore read by the others when they next
 * recompose.
 */
package ru.garvatix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketSummary

/**
 * canSubmit arrives under that name, but each of the three items that use it receives it as
 * canComplete.
 */
internal fun LazyListScope.TicketDetailsListContent(
    ticket: TicketSummary,
    displayDescription: String,
    visibleEvents: List<TicketEvent>,
    selectedAttachmentPath: MutableState<String?>,
    pendingPhotoCount: Int,
    photoProgress: MutableState<String?>,
    photoError: MutableState<String?>,
    isSending: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context,
    comment: MutableState<String>,
    onPhotos: suspend (List<TicketAttachment>, String, (Int, Int) -> Unit) -> Result<Unit>,
    canTake: Boolean,
    canArrive: Boolean,
    canSubmit: Boolean,
    onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>,
    canComment: Boolean,
    photoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    canTransferUk: Boolean,
    canTransferRso: Boolean,
    canDone: Boolean,
    localTransferAction: MutableState<TicketActionType?>,
    nonOwnerMessage: String?,
) {
    // Only the info item receives selectedAttachmentPath, so the photo preview opens and closes
    // inside this item.
    item {
        TicketInfoItem(
            ticket = ticket,
            displayDescription = displayDescription,
            visibleEvents = visibleEvents,
            selectedAttachmentPath = selectedAttachmentPath
        )
    }
    // pendingPhotoCount goes to this item and to the comment input item, while onPhotos is handed
    // to this item alone.
    item {
        TicketPhotosItem(
            pendingPhotoCount = pendingPhotoCount,
            photoProgress = photoProgress,
            photoError = photoError,
            isSending = isSending,
            coroutineScope = coroutineScope,
            snackbarHostState = snackbarHostState,
            context = context,
            comment = comment,
            onPhotos = onPhotos
        )
    }
    // canTake, canArrive and canSubmit gate this item. It shares the same onAction callback with
    // the comment-send and transfer items.
    item {
        TicketActionsItem(
            canTake = canTake,
            canArrive = canArrive,
            canComplete = canSubmit,
            coroutineScope = coroutineScope,
            snackbarHostState = snackbarHostState,
            isSending = isSending,
            onAction = onAction
        )
    }
    item {
        TicketCommentItem(
            canComment = canComment,
            pendingPhotoCount = pendingPhotoCount,
            comment = comment,
            isSending = isSending
        )
    }
    // Of the seven items, only this one receives the photo picker and camera permission launchers.
    item {
        TicketCommentSendItem(
            canComment = canComment,
            canComplete = canSubmit,
            comment = comment,
            coroutineScope = coroutineScope,
            snackbarHostState = snackbarHostState,
            isSending = isSending,
            onAction = onAction,
            photoPickerLauncher = photoPickerLauncher,
            cameraPermissionLauncher = cameraPermissionLauncher
        )
    }
    // localTransferAction is handed only to this item, which also receives canSubmit as
    // canComplete.
    item {
        TicketTransferItem(
            canTransferUk = canTransferUk,
            canTransferRso = canTransferRso,
            canDone = canDone,
            canComplete = canSubmit,
            coroutineScope = coroutineScope,
            snackbarHostState = snackbarHostState,
            localTransferAction = localTransferAction,
            isSending = isSending,
            onAction = onAction
        )
    }
    // Receives every action flag except canSubmit. The message appears only when all six of those
    // flags are false.
    item {
        NonOwnerMessageItem(
            canTake = canTake,
            canArrive = canArrive,
            canComment = canComment,
            canTransferUk = canTransferUk,
            canTransferRso = canTransferRso,
            canDone = canDone,
            nonOwnerMessage = nonOwnerMessage
        )
    }
}
