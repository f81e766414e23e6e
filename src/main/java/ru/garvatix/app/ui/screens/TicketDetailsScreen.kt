/*
 * Renders the detail screen for one ticket: a header card with address and description, a
 * chronological event feed, and an action panel for taking, arriving, transferring, completing,
 * commenting and sending photos. Events are deduplicated, merged and sorted once per ticket, and
 * the allowed actions are derived from the event types present, the ticket status, the lock state
 * and whether a send is in flight. Each action or photo batch sets isSending (and optimisticAction
 * for actions) before calling the parent's suspend callbacks, and clears them when the Result
 * returns. Attachment images, local or remote, are decoded on the IO dispatcher. Remote ones are
 * fetched once into a cache keyed by a hash of their URL, then downsampled and EXIF-rotated before
 * display.
 */
package ru.garvatix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.data.sync.OperationalEventText
import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketEventType
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.ui.theme.EadsBlack
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Stateful screen for one ticket. The parent supplies the ticket data and two suspend callbacks:
 * onAction for one status change or comment, and onPhotos for a batch upload that reports progress
 * as current and total. Both return a Result, and the screen reports failures itself through a
 * snackbar or the photo error line. A pendingPhotoCount above zero disables the composer, gallery
 * and camera buttons through canSendLocalMessage.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketDetailsScreen(
    ticket: TicketSummary,
    route: RouteSummary,
    currentUser: AppUser,
    canSendUk: Boolean,
    onBack: () -> Unit,
    onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>,
    pendingPhotoCount: Int = 0,
    onPhotos: suspend (List<TicketAttachment>, String?, (Int, Int) -> Unit) -> Result<Unit>,
) {
    val context = LocalContext.current
    // State keyed on ticket.id is dropped when another ticket is shown, so a half-typed comment, a
    // running send flag or a photo error never carries over to a different ticket.
    var comment by remember(ticket.id) { mutableStateOf("") }
    var isSending by remember(ticket.id) { mutableStateOf(false) }
    var photoProgress by remember(ticket.id) { mutableStateOf<String?>(null) }
    var photoError by remember(ticket.id) { mutableStateOf<String?>(null) }
    // While a send is running, this empty handler consumes the system back gesture and the top bar
    // back button is disabled, so the screen cannot be left mid-request.
    BackHandler(enabled = isSending) {}
    // Holds the action whose Result is still awaited; null means no action is in flight. Photo
    // uploads leave it null and report through photoProgress instead.
    var optimisticAction by remember(ticket.id) { mutableStateOf<TicketActionType?>(null) }
    // Path or URL of the attachment shown full screen; null means no preview dialog. Unlike the
    // state above, it is not keyed on ticket.id.
    var activeImagePath by remember { mutableStateOf<String?>(null) }
    // Content URI handed to the camera app, kept until the TakePicture result arrives so the
    // callback knows which file was written.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Recomputed only when the ticket id or its event list changes:
    // OperationalEventText.normalizeCached runs first, then normalizeTicketEvents dedupes, merges
    // and sorts the result.
    val events = remember(ticket.id, ticket.events) {
        normalizeTicketEvents(
            OperationalEventText.normalizeCached(ticket.id, ticket.events),
        )
    }
    val cleanDescription = remember(ticket.description) {
        sanitizeTicketDescription(ticket.description)
    }
    val ownerName = remember(ticket) { ticket.effectiveOwnerName() }
    // When the ticket is locked for this user, canAct is false, so every action flag below is
    // false and the panel shows lockedMessage in place of its controls. The message names the
    // effective owner, or a generic phrase when no name is known, with different wording for DONE
    // tickets.
    val lockedForCurrentUser = remember(ticket, currentUser) { ticket.isLockedFor(currentUser) }
    val lockedMessage = remember(ticket, currentUser) {
        if (!lockedForCurrentUser) {
            null
        } else if (ticket.status == TicketStatus.DONE) {
            "Заявку выполнил ${ownerName ?: "другой сотрудник"}"
        } else {
            "Заявка в работе у ${ownerName ?: "другого сотрудника"}"
        }
    }
    val canAct = !lockedForCurrentUser
    // The workflow flags are read from the normalized event history rather than from ticket.status
    // alone, so they follow what the events record.
    val hasTaken = events.any { it.type == TicketEventType.TAKEN }
    val hasArrived = events.any { it.type == TicketEventType.ARRIVED }
    // hasTransferred is also true while any optimistic action is pending, which turns off every
    // action flag below until the in-flight call returns.
    val hasTransferred = events.any { event ->
        event.type == TicketEventType.TRANSFER_UK || event.type == TicketEventType.TRANSFER_RSO
    } || optimisticAction != null
    // The composer, gallery and camera need no request in flight and a pendingPhotoCount of zero.
    val canSendLocalMessage = !isSending && pendingPhotoCount == 0
    // Worked example: status IN_PROGRESS, not locked, events hold TAKEN but no ARRIVED or
    // transfer, nothing pending. Then canTake is false, canArrive true, canTransferRso true,
    // canTransferUk equals canSendUk, canDone false and canComment true. Once ARRIVED is recorded,
    // canArrive turns false and canDone true.
    val canTake = ticket.status != TicketStatus.DONE && canAct && !hasTaken && !hasTransferred
    val canArrive = ticket.status != TicketStatus.DONE && canAct && hasTaken && !hasArrived && !hasTransferred
    val canTransferSource = ticket.status != TicketStatus.DONE && canAct && hasTaken && !hasTransferred
    val canTransferUk = canTransferSource && canSendUk
    val canTransferRso = canTransferSource
    val canDone = ticket.status != TicketStatus.DONE && canAct && hasArrived && !hasTransferred
    val canComment = ticket.status != TicketStatus.DONE && canAct && hasTaken && !hasTransferred
    // CREATED events still count for the flag checks above but are hidden from the feed.
    val visibleEvents = remember(events) {
        events.filter { it.type != TicketEventType.CREATED }
    }

    // Runs one photo batch. It reads the selected URIs into attachments on the IO dispatcher, then
    // passes them to onPhotos with the trimmed comment as an optional caption. A call made while
    // isSending is already true returns at once, so a second pick cannot start a parallel upload.
    suspend fun sendPhotosFromUris(uris: List<Uri>, camera: Boolean = false) {
        if (isSending) {
            return
        }
        isSending = true
        photoError = null
        photoProgress = "Подготовка фото..."
        try {
            // Reading runs off the main thread because readPhotoSelection loads each whole image
            // into a byte array.
            val attachments = withContext(Dispatchers.IO) {
                readPhotoSelection(
                    context = context,
                    uris = uris,
                    camera = camera,
                )
            }
            photoProgress = "Отправка фото..."
            // A blank comment becomes null so no empty caption is sent; a non-blank comment is
            // cleared only after the upload succeeds.
            val text = comment.trim().ifBlank { null }
            val result = withContext(Dispatchers.IO) {
                // The progress lambda rewrites photoProgress, e.g. "3/5" on the third of five
                // photos. Because optimisticAction stays null during photo uploads, the panel
                // shows that text as processingMessage.
                onPhotos(attachments, text) { current, total ->
                    photoProgress = "Отправка фото $current/$total..."
                }
            }
            // getOrThrow turns a failed Result into an exception, so upload failures and read
            // failures share the catch path below.
            result.getOrThrow()
            comment = ""
            // The flags are cleared before showSnackbar because that call suspends until the
            // snackbar is dismissed. Otherwise the panel would stay locked while the snackbar is
            // on screen.
            isSending = false
            photoProgress = null
            snackbarHostState.showSnackbar("Фото отправлены")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The panel shows photoError only once nothing is sending and no processing text is
            // set.
            photoError = e.message ?: "Не удалось отправить фото. Повторите отправку"
        } finally {
            isSending = false
            photoProgress = null
        }
    }

    // GetMultipleContents returns an empty list when the user backs out of the picker; that case
    // is ignored.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            sendPhotosFromUris(uris)
        }
    }
    // TakePicture reports only success or failure; the image itself is in the URI saved in
    // cameraUri. That URI is cleared here whatever the outcome, so a stale URI cannot be reused by
    // a later capture.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success ->
        val pendingUri = cameraUri
        cameraUri = null
        if (success && pendingUri != null) {
            scope.launch {
                sendPhotosFromUris(listOf(pendingUri), camera = true)
            }
        }
    }
    // Camera flow order: request the permission, then create a cache-file URI, store it in
    // cameraUri and launch the camera into it. A denial shows a snackbar and stops there.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            scope.launch { snackbarHostState.showSnackbar("Нет доступа к камере") }
            return@rememberLauncherForActivityResult
        }
        val uri = context.createTempCameraUri()
        cameraUri = uri
        cameraLauncher.launch(uri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ticket.id) },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !isSending) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = EadsBlack,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Header card: address with the status badge, then the cleaned description with
                // tappable phone numbers, then TicketCallRecordings(ticket). The description block
                // is skipped when sanitizing leaves nothing.
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "Адрес",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                TicketStatusBadge(status = ticket.status)
                            }
                            Text(
                                text = ticket.address,
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            if (cleanDescription.isNotBlank()) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Заявка", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                                TicketDescriptionWithPhoneLinks(text = cleanDescription)
                            }
                            TicketCallRecordings(ticket)
                        }
                    }
                }

                item {
                    Text(
                        text = "СОБЫТИЯ",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Three cases. With no visible events and nothing pending, an empty placeholder is
                // shown. With no visible events but an action pending, a standalone optimistic
                // bubble is shown. Otherwise the real events are listed and the pending state is
                // drawn on the last one.
                if (visibleEvents.isEmpty() && optimisticAction == null) {
                    item {
                        EmptyBlock(
                            title = "Событий пока нет",
                            text = "Когда сотрудник возьмет заявку в работу, события появятся здесь",
                        )
                    }
                } else {
                    if (visibleEvents.isEmpty() && optimisticAction != null) {
                        item { OptimisticEventBubble(optimisticAction!!) }
                    }
                    // Keys are event ids, which normalizeTicketEvents makes unique with
                    // distinctBy; LazyColumn throws when two items share a key.
                    itemsIndexed(
                        items = visibleEvents,
                        key = { _, item -> item.id },
                    ) { index, item ->
                        val isLastVisibleEvent = index == visibleEvents.lastIndex
                        TicketEventBubble(
                            ticket = ticket,
                            event = item,
                            showPending = isLastVisibleEvent && isSending && optimisticAction != null,
                            onOpenAttachment = onOpenAttachment@ { attachmentPath ->
                                activeImagePath = attachmentPath
                            },
                        )
                    }
                }

                item {
                    TicketActionPanel(
                        canSendLocalMessage = canSendLocalMessage,
                        canTake = canTake,
                        canArrive = canArrive,
                        canTransferUk = canTransferUk,
                        canTransferRso = canTransferRso,
                        canDone = canDone,
                        canComment = canComment,
                        comment = comment,
                        onCommentChange = { comment = it },
                        onSend = sendMessage@ {
                            // A plain comment is sent only when the trimmed text is non-empty; if
                            // the call fails, the field keeps its text.
                            val message = comment.trim()
                            if (message.isBlank()) return@sendMessage
                            // optimisticAction and isSending are set synchronously, before the
                            // coroutine starts, so the buttons disable on the same frame as the
                            // tap.
                            optimisticAction = TicketActionType.COMMENT
                            isSending = true
                            scope.launch {
                                // On failure, showSnackbar suspends until the snackbar is
                                // dismissed, so isSending and optimisticAction reset only after
                                // that. On success they reset right after the comment is cleared.
                                val result = onAction(TicketActionType.COMMENT, message, null)
                                result
                                    .onSuccess { comment = "" }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Ошибка операции") }
                                isSending = false
                                optimisticAction = null
                            }
                        },
                        onTake = {
                            optimisticAction = TicketActionType.TAKEN
                            isSending = true
                            scope.launch {
                                // Take, arrive and done send the trimmed comment as an optional
                                // note, which may be an empty string. Each handler here repeats
                                // the same set, launch and reset pattern with its own action type.
                                val result = onAction(TicketActionType.TAKEN, comment.trim(), null)
                                result
                                    .onSuccess { comment = "" }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Ошибка операции") }
                                isSending = false
                                optimisticAction = null
                            }
                        },
                        onArrive = {
                            optimisticAction = TicketActionType.ARRIVED
                            isSending = true
                            scope.launch {
                                val result = onAction(TicketActionType.ARRIVED, comment.trim(), null)
                                result
                                    .onSuccess { comment = "" }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Ошибка операции") }
                                isSending = false
                                optimisticAction = null
                            }
                        },
                        onTransferUk = {
                            if (comment.trim().isBlank()) return@TicketActionPanel
                            optimisticAction = TicketActionType.TRANSFER_UK
                            isSending = true
                            scope.launch {
                                // Transfers differ from the other actions: the guard above returns
                                // without any feedback when the comment is blank, so every
                                // transfer carries a non-empty comment.
                                val result = onAction(TicketActionType.TRANSFER_UK, comment.trim(), null)
                                result
                                    .onSuccess { comment = "" }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Ошибка операции") }
                                isSending = false
                                optimisticAction = null
                            }
                        },
                        onTransferRso = {
                            if (comment.trim().isBlank()) return@TicketActionPanel
                            optimisticAction = TicketActionType.TRANSFER_RSO
                            isSending = true
                            scope.launch {
                                val result = onAction(TicketActionType.TRANSFER_RSO, comment.trim(), null)
                                result
                                    .onSuccess { comment = "" }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Ошибка операции") }
                                isSending = false
                                optimisticAction = null
                            }
                        },
                        onDone = {
                            optimisticAction = TicketActionType.DONE
                            isSending = true
                            scope.launch {
                                val result = onAction(TicketActionType.DONE, comment.trim(), null)
                                result
                                    .onSuccess { comment = "" }
                                    .onFailure { snackbarHostState.showSnackbar(it.message ?: "Ошибка операции") }
                                isSending = false
                                optimisticAction = null
                            }
                        },
                        onGallery = { galleryLauncher.launch("image/*") },
                        onCamera = {
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        },
                        isSending = isSending,
                        processingMessage = when (optimisticAction) {
                            // All status actions share one generic processing text and comments
                            // get their own. With no action pending, the photo progress text is
                            // used, or null when no photo batch is running.
                            TicketActionType.TAKEN -> "Обработка операции..."
                            TicketActionType.ARRIVED -> "Обработка операции..."
                            TicketActionType.TRANSFER_UK -> "Обработка операции..."
                            TicketActionType.TRANSFER_RSO -> "Обработка операции..."
                            TicketActionType.DONE -> "Обработка операции..."
                            TicketActionType.COMMENT -> "Обрабатываю сообщение..."
                            null -> photoProgress
                        },
                        photoError = photoError,
                        lockedMessage = lockedMessage,
                    )
                }

                // The bottom spacer adds 120 dp of extra scroll so the action panel can be
                // scrolled well clear of the screen's lower edge.
                item {
                    Spacer(modifier = Modifier.height(120.dp))
                }
            }
            // The snackbar host sits inside the Box on top of the list, aligned to the top centre,
            // rather than in the Scaffold's snackbar slot.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                snackbar = { data -> Snackbar(snackbarData = data) },
            )
        }
    }

        // Full-screen preview. produceState loads the bitmap on IO, keyed on the path, and the
        // dialog appears only once a bitmap exists, so a path that fails to load shows nothing.
        // Tapping the image or dismissing the dialog clears activeImagePath, which closes it.
        activeImagePath?.let { path ->
            val preview by produceState<ImageBitmap?>(initialValue = null, path) {
                value = withContext(Dispatchers.IO) {
                    context.loadTicketImageBitmap(path)
                }
            }
            preview?.let { bitmap ->
                Dialog(
                    onDismissRequest = { activeImagePath = null },
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false,
                        decorFitsSystemWindows = false,
                    ),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black)
                            .clickable { activeImagePath = null },
                        contentAlignment = Alignment.TopStart,
                    ) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "Фото по заявке",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    }
                }
            }
        }
}

/**
 * Stateless action panel: every enabled flag and callback comes from TicketDetailsScreen. When
 * lockedMessage is set, it replaces both the composer row and the quick-action buttons. Otherwise
 * the composer and the two button groups are shown, with the error and progress lines below them.
 */
@Composable
private fun TicketActionPanel(
    comment: String,
    onCommentChange: (String) -> Unit,
    canSendLocalMessage: Boolean,
    canTake: Boolean,
    canArrive: Boolean,
    canTransferUk: Boolean,
    canTransferRso: Boolean,
    canDone: Boolean,
    canComment: Boolean,
    onSend: () -> Unit,
    onTake: () -> Unit,
    onArrive: () -> Unit,
    onTransferUk: () -> Unit,
    onTransferRso: () -> Unit,
    onDone: () -> Unit,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    isSending: Boolean,
    processingMessage: String?,
    photoError: String?,
    lockedMessage: String?,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (lockedMessage != null) {
                Text(
                    text = lockedMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // The hint text and the gallery and camera buttons follow canSendLocalMessage
                // only, so photos can be picked even while canComment is false. The text field
                // needs both flags.
                Text(
                    text = "Прикрепить фото или добавить текст",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (canSendLocalMessage) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        // Throughout this panel, onSurfaceVariant at 0.38 alpha is the dimmed look
                        // for labels whose controls are unavailable.
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    SquareActionButton(
                        text = "+",
                        enabled = canSendLocalMessage,
                        onClick = onGallery,
                    )
                    Card(
                        modifier = Modifier.weight(1f),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Transparent borders and containers let the surrounding Card act as
                            // the visible frame of the input.
                            OutlinedTextField(
                                value = comment,
                                onValueChange = onCommentChange,
                                modifier = Modifier.weight(1f),
                                enabled = canComment && canSendLocalMessage,
                                placeholder = {
                                    Text(
                                        "Комментарий",
                                        color = if (canComment && canSendLocalMessage) {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                                        },
                                    )
                                },
                                maxLines = 3,
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = Color.Transparent,
                                    unfocusedBorderColor = Color.Transparent,
                                    disabledBorderColor = Color.Transparent,
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    disabledContainerColor = Color.Transparent,
                                ),
                            )
                            // The send button needs canSendLocalMessage, canComment and a
                            // non-blank comment. onClick checks canSendLocalMessage again in case
                            // the state changed between composition and the tap.
                            Button(
                                onClick = {
                                    if (canSendLocalMessage) {
                                        onSend()
                                    }
                                },
                                enabled = canSendLocalMessage && canComment && comment.isNotBlank(),
                                contentPadding = PaddingValues(0.dp),
                                shape = MaterialTheme.shapes.extraSmall,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary,
                                    contentColor = MaterialTheme.colorScheme.onPrimary,
                                ),
                                modifier = Modifier.size(34.dp),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                            ) {
                                Text(
                                    text = "➤",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                    SquareActionButton(
                        text = "CAM",
                        enabled = canSendLocalMessage,
                        onClick = onCamera,
                    )
                }
            }
            // The photo error appears only when idle, meaning not sending and with no processing
            // text, so it never competes with the progress line.
            if (!isSending && processingMessage.isNullOrBlank() && !photoError.isNullOrBlank()) {
                Text(
                    text = photoError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (lockedMessage == null) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Each group label is dimmed when none of the buttons in its group is enabled.
                Text(
                    text = "Быстрые действия",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = if (canTake || canArrive || canDone) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextActionButton(
                        text = "Взять в работу",
                        enabled = canTake,
                        onClick = onTake,
                        modifier = Modifier.weight(1f),
                        primary = true,
                    )
                    TextActionButton(
                        text = "На месте",
                        enabled = canArrive,
                        onClick = onArrive,
                        modifier = Modifier.weight(1f),
                    )
                    TextActionButton(
                        text = "Выполнено",
                        enabled = canDone,
                        onClick = onDone,
                        modifier = Modifier.weight(1f),
                        success = true,
                    )
                }
                Text(
                    text = "Передать",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = if (canTransferUk || canTransferRso) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextActionButton(
                        text = "→ УК",
                        enabled = canTransferUk,
                        onClick = onTransferUk,
                        modifier = Modifier.weight(1f),
                        warning = true,
                    )
                    TextActionButton(
                        text = "→ РСО",
                        enabled = canTransferRso,
                        onClick = onTransferRso,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The progress line shows only while sending and only when there is text, so a send
            // with a null message shows nothing here.
            if (isSending && !processingMessage.isNullOrBlank()) {
                Text(
                    text = processingMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * A fixed 50 dp square button with 8 dp of vertical padding; a content slot, when given, replaces
 * the text label. onClick is guarded by enabled in addition to Button's own enabled flag.
 */
@Composable
private fun SquareActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit)? = null,
) {
    Button(
        onClick = { if (enabled) onClick() },
        enabled = enabled,
        modifier = modifier
            .padding(top = 8.dp, bottom = 8.dp)
            .size(50.dp),
        shape = MaterialTheme.shapes.medium,
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
            disabledContainerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.38f),
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f),
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
    ) {
        if (content != null) {
            content()
        } else {
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Colour precedence: disabled wins, then primary, then warning, then success, then the plain
 * surface. For example, a disabled primary button uses the dimmed surface colours, not the primary
 * ones.
 */
@Composable
private fun TextActionButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    warning: Boolean = false,
    success: Boolean = false,
) {
    val containerColor = when {
        !enabled -> MaterialTheme.colorScheme.surface.copy(alpha = 0.38f)
        primary -> MaterialTheme.colorScheme.primary
        warning -> MaterialTheme.colorScheme.tertiary
        success -> Color(0xFF22C55E)
        else -> MaterialTheme.colorScheme.surface
    }
    val contentColor = when {
        !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
        primary -> MaterialTheme.colorScheme.onPrimary
        warning -> MaterialTheme.colorScheme.onTertiary
        success -> Color.White
        else -> MaterialTheme.colorScheme.onSurface
    }
    // The disabled colours are set to the same computed values, so Material's default disabled
    // tint does not override the dimmed colours chosen above.
    Button(
        onClick = { if (enabled) onClick() },
        enabled = enabled,
        modifier = modifier.heightIn(min = 52.dp),
        shape = MaterialTheme.shapes.small,
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor,
            disabledContentColor = contentColor,
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
    ) {
        // Labels may wrap to two lines; primary and success buttons use a heavier weight.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (primary || success) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 2,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One feed entry. Background and border colours are chosen per event type, pending entries are
 * faded to 0.76 alpha, and an attachment, when present, is drawn above the text.
 */
@Composable
private fun TicketEventBubble(
    ticket: TicketSummary,
    event: TicketEvent,
    showPending: Boolean,
    onOpenAttachment: (String) -> Unit,
) {
    val accentGreen = Color(0xFF22C55E)
    // Both colour maps are exhaustive whens over TicketEventType, so a new event type needs
    // colours here; ARRIVED and DONE share the green accent.
    val bubbleColor = when (event.type) {
        TicketEventType.CREATED -> MaterialTheme.colorScheme.surfaceVariant
        TicketEventType.TAKEN -> MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
        TicketEventType.ARRIVED -> accentGreen.copy(alpha = 0.14f)
        TicketEventType.TRANSFER_UK -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.14f)
        TicketEventType.TRANSFER_RSO -> MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
        TicketEventType.DONE -> accentGreen.copy(alpha = 0.14f)
        TicketEventType.COMMENT -> MaterialTheme.colorScheme.surface
    }
    val borderColor = when (event.type) {
        TicketEventType.CREATED -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
        TicketEventType.TAKEN -> MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
        TicketEventType.ARRIVED -> accentGreen.copy(alpha = 0.28f)
        TicketEventType.TRANSFER_UK -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.32f)
        TicketEventType.TRANSFER_RSO -> MaterialTheme.colorScheme.primary.copy(alpha = 0.36f)
        TicketEventType.DONE -> accentGreen.copy(alpha = 0.28f)
        TicketEventType.COMMENT -> MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
    }
    val attachmentPath = event.attachmentPath
    // An event counts as pending when the screen marks it so or when its id contains "-local-".
    // Pending text is the raw body; settled text has the timestamp prefixed by
    // formatTelegramLikeEvent.
    val isPending = showPending || event.id.contains("-local-")
    val displayText = remember(event.timestamp, event.body, isPending) {
        if (isPending) event.body else formatTelegramLikeEvent(event)
    }
    val contentColor = MaterialTheme.colorScheme.onSurface
    Card(
        modifier = Modifier
            .fillMaxWidth(0.88f)
            .widthIn(max = 420.dp)
            .alpha(if (isPending) 0.76f else 1f),
        colors = CardDefaults.cardColors(containerColor = bubbleColor),
        border = BorderStroke(1.dp, borderColor),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!attachmentPath.isNullOrBlank()) {
                // Attachments of "-local-" events are faded, not clickable and covered by a dim
                // layer with a spinner. Other attachments open the full-screen preview on tap.
                val isLocalEvent = event.id.contains("-local-")
                EventAttachment(ticket, event) { Box(modifier = Modifier.fillMaxWidth()) {
                    TicketAttachmentImage(
                        attachmentPath = attachmentPath,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .alpha(if (isLocalEvent) 0.55f else 1f)
                            .clip(MaterialTheme.shapes.small)
                            .then(
                                if (isLocalEvent) {
                                    Modifier
                                } else {
                                    Modifier.clickable { onOpenAttachment(attachmentPath) }
                                },
                            ),
                        contentScale = ContentScale.Crop,
                    )
                    if (isLocalEvent) {
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(MaterialTheme.shapes.small)
                                .background(Color.Black.copy(alpha = 0.22f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                strokeWidth = 3.dp,
                            )
                        }
                    }
                } }
            }
            Text(
                text = displayText,
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Placeholder shown when an action is in flight and the feed has no visible events yet. The text
 * is chosen by an exhaustive when, so a new TicketActionType value needs a branch here.
 */
@Composable
private fun OptimisticEventBubble(action: TicketActionType) {
    val text = when (action) {
        TicketActionType.TAKEN -> "Заявка взята в работу"
        TicketActionType.ARRIVED -> "Отметка: прибыл на место"
        TicketActionType.TRANSFER_UK -> "Заявка передана в УК"
        TicketActionType.TRANSFER_RSO -> "Заявка передана в РСО"
        TicketActionType.DONE -> "Заявка отмечена выполненной"
        TicketActionType.COMMENT -> "Отправляется сообщение"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "СОБЫТИЕ",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = "Обрабатываю действие...",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Draws nothing until the bitmap has loaded. produceState restarts the load when attachmentPath
 * changes, and a failed load stays null, so the slot remains empty.
 */
@Composable
private fun TicketAttachmentImage(
    attachmentPath: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale,
) {
    val context = LocalContext.current
    val bitmap = produceState<ImageBitmap?>(
        initialValue = null,
        attachmentPath,
    ) {
        value = withContext(Dispatchers.IO) {
            context.loadTicketImageBitmap(attachmentPath)
        }
    }.value ?: return
    Image(
        bitmap = bitmap,
        contentDescription = "Фото по заявке",
        modifier = modifier,
        contentScale = contentScale,
    )
}

/**
 * Renders text with every "+7" followed by exactly ten digits underlined, coloured and tappable;
 * tapping one opens the dialer with that number.
 */
@Composable
private fun TicketDescriptionWithPhoneLinks(
    text: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val phoneRegex = remember { Regex("""\+7\d{10}""") }
    val annotatedText = remember(text) {
        buildAnnotatedString {
            // cursor marks the end of the last copied segment, and text between matches is
            // appended plain. Example: "call +71234567890 now" yields "call ", then an annotated
            // "+71234567890", then " now".
            var cursor = 0
            phoneRegex.findAll(text).forEach { match ->
                val start = match.range.first
                val endExclusive = match.range.last + 1
                if (cursor < start) {
                    append(text.substring(cursor, start))
                }
                val phone = match.value
                // The annotation is pushed first and the style second; the two pop calls close
                // them in reverse order, so the annotation spans exactly the phone text.
                pushStringAnnotation(PHONE_ANNOTATION_TAG, phone)
                pushStyle(
                    SpanStyle(
                        color = Color(0xFFF7B500),
                        textDecoration = TextDecoration.Underline,
                    ),
                )
                append(phone)
                pop()
                pop()
                cursor = endExclusive
            }
            if (cursor < text.length) {
                append(text.substring(cursor))
            }
        }
    }

    // The click offset is looked up among the phone annotations only; a tap on plain text finds
    // none and does nothing.
    ClickableText(
        text = annotatedText,
        modifier = modifier,
        style = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        onClick = { offset ->
            annotatedText.getStringAnnotations(
                tag = PHONE_ANNOTATION_TAG,
                start = offset,
                end = offset,
            ).firstOrNull()?.let { annotation ->
                runCatching {
                    // ACTION_DIAL opens the dialer without placing a call; runCatching swallows
                    // the failure when no app can handle it.
                    context.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${annotation.item}")),
                    )
                }
            }
        },
    )
}

/**
 * The file is only named here, not created; the camera app writes into it through the URI.
 * getUriForFile needs a FileProvider with the authority "<packageName>.fileprovider" whose paths
 * cover the cache "camera" folder, otherwise it throws.
 */
private fun Context.createTempCameraUri(): Uri {
    val dir = File(cacheDir, "camera").apply { mkdirs() }
    // The millisecond timestamp gives each capture its own file name.
    val file = File(dir, "ticket-photo-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(
        this,
        "$packageName.fileprovider",
        file,
    )
}

/**
 * Steps in order: drop repeated ids (the first occurrence is kept), merge visually identical
 * events, then sort. The sort keys are epoch millis, timestamp string, sortOrder, type weight and
 * finally id, so events that tie on every earlier key still get a repeatable order.
 */
private fun normalizeTicketEvents(events: List<TicketEvent>): List<TicketEvent> =
    events
        .distinctBy { it.id }
        .collapseVisualDuplicates()
        .sortedWith(
            compareBy<TicketEvent> { it.happenedAtEpochMillis }
                .thenBy { it.timestamp }
                .thenBy { it.sortOrder }
                .thenBy { ticketEventSortWeight(it.type) }
                .thenBy { it.id },
        )

// Events that render identically are merged; the one with an attachment, then the highest sort order wins.
private fun List<TicketEvent>.collapseVisualDuplicates(): List<TicketEvent> {
    if (isEmpty()) return this
    // The group key is the type, trimmed timestamp, trimmed body and trimmed attachment path
    // joined by '|', with a null path counted as empty. Example: two COMMENT events with timestamp
    // "10:15", body "ok", no attachment and different ids share the key "COMMENT|10:15|ok|" and
    // become one.
    return groupBy { event ->
        buildString {
            append(event.type.name)
            append('|')
            append(event.timestamp.trim())
            append('|')
            append(event.body.trim())
            append('|')
            append(event.attachmentPath?.trim().orEmpty())
        }
    }.values.map { duplicates ->
        duplicates.maxWithOrNull(
            compareBy<TicketEvent> { it.attachmentPath.isNullOrBlank().not() }
                .thenBy { it.sortOrder }
                .thenBy { it.id },
        ) ?: duplicates.first()
    }
}

/**
 * Tie-breaker for events with equal time and sortOrder: CREATED first, then TAKEN, ARRIVED, the
 * two transfers and comments, with DONE last. The when is exhaustive, so a new event type must be
 * given a weight here.
 */
private fun ticketEventSortWeight(type: TicketEventType): Int = when (type) {
    TicketEventType.CREATED -> 0
    TicketEventType.TAKEN -> 1
    TicketEventType.ARRIVED -> 2
    TicketEventType.TRANSFER_UK -> 3
    TicketEventType.TRANSFER_RSO -> 4
    TicketEventType.COMMENT -> 5
    TicketEventType.DONE -> 6
}

/**
 * Example: timestamp "10:15" and body "ok" give "10:15 ok". With an empty timestamp, the leading
 * space is trimmed away and only "ok" remains.
 */
private fun formatTelegramLikeEvent(event: TicketEvent): String =
    "${event.timestamp} ${event.body}".trim()

/**
 * Strips a leading header block from the description. Both patterns are case-insensitive with '.'
 * matching newlines, start at the beginning of the text, and lazily consume up to the first
 * newline followed by either the word "ООО" or a dd.dd.dddd date. The stop is a lookahead, so that
 * newline survives, and the last step removes it along with any other leading whitespace.
 */
private fun sanitizeTicketDescription(text: String): String {
    val trimmed = text.trim()
    // Blank input returns the empty trimmed string without running the regexes.
    if (trimmed.isBlank()) return trimmed
    // At most one header is removed. After the first pattern matches, the text starts with a
    // newline, so the second pattern, anchored at the start, no longer matches. If neither
    // matches, the text comes back only trimmed.
    return trimmed
        .replace(Regex("""(?is)^Заявка\s*номер\s+\S+\s*Адрес\s+.*?(?=\nООО\b)"""), "")
        .replace(Regex("""(?is)^Заявка\s*номер\s+\S+\s*Адрес\s+.*?(?=\n\d{2}\.\d{2}\.\d{4})"""), "")
        .replace(Regex("""^\s+"""), "")
        .trim()
}

/**
 * This tag links the annotations built in TicketDescriptionWithPhoneLinks to the lookup in its
 * click handler.
 */
private const val PHONE_ANNOTATION_TAG = "phone"
/**
 * Connect and read timeouts, in milliseconds, for fetching remote attachment images.
 */
private const val REMOTE_IMAGE_CONNECT_TIMEOUT_MILLIS = 15_000
private const val REMOTE_IMAGE_READ_TIMEOUT_MILLIS = 20_000

/**
 * Maps each status to a background, a text colour and a label through an exhaustive when. Every
 * badge gets a minimum width of 92 dp.
 */
@Composable
private fun TicketStatusBadge(status: TicketStatus) {
    val (bg, fg, text) = when (status) {
        TicketStatus.NEW -> Triple(
            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.12f),
            MaterialTheme.colorScheme.tertiary,
            "Новая",
        )
        TicketStatus.IN_PROGRESS -> Triple(
            MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
            EadsBlack,
            "В работе",
        )
        TicketStatus.DONE -> Triple(
            Color(0xFF2E7D32).copy(alpha = 0.12f),
            Color(0xFF2E7D32),
            "Устранена",
        )
    }
    Surface(
        color = bg,
        shape = MaterialTheme.shapes.small,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .widthIn(min = 92.dp)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = fg,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Single entry point for image loads on this screen; both callers run it on Dispatchers.IO because
 * it may use the network and disk. http and https paths are downloaded into the cache and decoded
 * from there; anything else is decoded as a local file path. Any exception is logged and becomes
 * null, and the early return inside runCatching also yields null when the download is skipped or
 * fails.
 */
private fun Context.loadTicketImageBitmap(
    path: String,
): ImageBitmap? {
    return runCatching {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            val cachedFile = downloadRemoteTicketImageToCache(
                url = path,
            ) ?: return null
            loadLocalTicketImageBitmap(
                path = cachedFile.absolutePath,
            )
        } else {
            loadLocalTicketImageBitmap(path)
        }
    }.onFailure { error ->
        Log.w("TicketDetailsScreen", "Не удалось загрузить изображение $path", error)
    }.getOrNull()
}

/**
 * Returns the cached file for the URL, downloading it first if needed. It returns null when the
 * API transport is off, no mobile session is stored, the server answers outside 2xx, or the
 * transfer throws.
 */
private fun Context.downloadRemoteTicketImageToCache(
    url: String,
): File? {
    val transportMode = TransportModeStore(this).load()
    // The transport check comes before the cache lookup, so with API transport disabled even files
    // already in the cache are not returned.
    if (!transportMode.allowsApi) {
        Log.d("TicketDetailsScreen", "Remote attachment download пропущен: transport=imap_only")
        return null
    }
    val attachmentsDir = File(cacheDir, "mobile_api_attachments").apply { mkdirs() }
    // The SHA-256 of the URL, as 64 lowercase hex characters, gives a fixed-length file name, so
    // the same URL always maps to the same cache file.
    val cacheKey = url.sha256()
    val cachedFile = File(attachmentsDir, "$cacheKey.bin")
    // A non-empty file is treated as a complete earlier download and returned without a network
    // call; an empty file falls through and is downloaded again.
    if (cachedFile.exists() && cachedFile.length() > 0L) {
        return cachedFile
    }

    val session = MobileApiSessionStore(this).load() ?: run {
        Log.d("TicketDetailsScreen", "Remote attachment download пропущен: нет mobile session")
        return null
    }
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = REMOTE_IMAGE_CONNECT_TIMEOUT_MILLIS
        readTimeout = REMOTE_IMAGE_READ_TIMEOUT_MILLIS
        setRequestProperty("Accept", "image/*,*/*")
        // The token is sent twice: in the session's authorization header with its scheme prefix,
        // as "<scheme> <token>", and raw in the session's fallback header.
        setRequestProperty(
            session.authorizationHeader,
            "${session.authorizationScheme} ${session.token}",
        )
        setRequestProperty(session.headerFallback, session.token)
    }
    return try {
        // Reading responseCode performs the request. Non-2xx answers are logged and return null
        // before the output stream is opened, so no cache file is created for them.
        val status = connection.responseCode
        if (status !in 200..299) {
            Log.w(
                "TicketDetailsScreen",
                "GET $url -> $status ${connection.responseMessage}",
            )
            return null
        }
        // The response body is streamed straight into the cache file; use closes both streams even
        // when copying fails.
        cachedFile.outputStream().use { output ->
            connection.inputStream.use { input ->
                input.copyTo(output)
            }
        }
        cachedFile
    } catch (error: Exception) {
        // Drop a partially written file so it is not served from the cache later.
        cachedFile.delete()
        Log.w("TicketDetailsScreen", "Ошибка загрузки remote image $url", error)
        null
    } finally {
        // disconnect runs on every path, including the early non-2xx return inside try.
        connection.disconnect()
    }
}

/**
 * Decodes in two passes, a bounds-only pass to read the size and then a sampled decode, and then
 * corrects for EXIF orientation. Returns null when the file cannot be decoded as an image.
 */
private fun Context.loadLocalTicketImageBitmap(
    path: String,
): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
    // outHeight; a missing or undecodable file leaves them non-positive.
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
        return null
    }
    // Downsample until the longest side is at most 1600 px.
    var sampleSize = 1
    // Worked example: for a 4000 x 3000 photo, 4000 > 1600, then 2000 > 1600, then 1000 fits, so
    // sampleSize ends at 4 and the image decodes to about 1000 x 750. Doubling keeps the value a
    // power of two.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1600) {
        sampleSize *= 2
    }
    val decoded = BitmapFactory.decodeFile(
        path,
        BitmapFactory.Options().apply { inSampleSize = sampleSize },
    ) ?: return null
    // A missing or unreadable EXIF block falls back to normal orientation instead of failing the
    // load.
    val orientation = runCatching {
        ExifInterface(path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    // Each handled orientation produces a new bitmap through rotate or flip, and the combined
    // cases chain both. Normal or unrecognised values return the decoded bitmap unchanged.
    val rotated = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> decoded.rotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> decoded.rotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> decoded.rotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> decoded.flip(horizontal = true)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> decoded.flip(horizontal = false)
        ExifInterface.ORIENTATION_TRANSPOSE -> decoded.rotate(90f).flip(horizontal = true)
        ExifInterface.ORIENTATION_TRANSVERSE -> decoded.rotate(270f).flip(horizontal = true)
        else -> decoded
    }
    return rotated.asImageBitmap()
}

/**
 * Each of the 32 digest bytes is written as two lowercase hex digits, giving a 64-character
 * string.
 */
private fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

/**
 * createBitmap with a rotation matrix returns a new bitmap sized to the rotated bounds, so 90 and
 * 270 degrees swap width and height; filter = true smooths the resampling.
 */
private fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * preScale with -1 on x mirrors left to right and -1 on y mirrors top to bottom; the other axis
 * keeps a factor of 1.
 */
private fun Bitmap.flip(horizontal: Boolean): Bitmap {
    val matrix = Matrix().apply {
        preScale(if (horizontal) -1f else 1f, if (horizontal) 1f else -1f)
    }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

/**
 * Titled placeholder card, used here for the empty event feed.
 */
@Composable
private fun EmptyBlock(title: String, text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            Text(text = text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Reads the picked photos (or the camera's picture) into attachments; the batch store checks their
 * count, size and type.
 */
private fun readPhotoSelection(context: Context, uris: List<Uri>, camera: Boolean): List<TicketAttachment> =
    uris.mapIndexed { index, uri ->
        val resolver = context.contentResolver
        // Each image is read fully into memory. A URI the resolver cannot open throws, and
        // sendPhotosFromUris shows that as the photo error.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Не удалось прочитать фото")
        // With camera true, the type is fixed to image/jpeg, matching the .jpg file created for
        // TakePicture. Gallery items use the resolver's type and fall back to image/jpeg when it
        // has none.
        val mimeType = if (camera) "image/jpeg" else resolver.getType(uri) ?: "image/jpeg"
        // The last path segment becomes the file name only when it contains a dot. Otherwise a
        // name is built from the position and the MIME subtype; for example, index 0 with
        // image/png gives "photo-1.png".
        val fileName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { '.' in it }
            ?: "photo-${index + 1}.${mimeType.substringAfter('/')}"
        // previewPath keeps the source URI as a string.
        TicketAttachment(fileName = fileName, mimeType = mimeType, bytes = bytes, previewPath = uri.toString())
    }
