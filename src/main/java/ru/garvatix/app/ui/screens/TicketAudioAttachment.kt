/*
 * Shows a ticket event's attachment either as an audio player or through the image renderer passed
 * in by the caller. EventAttachment handles attachments with no MIME type on a remote or
 * /mobile/files/ path: it asks CallRecordingClient for the real type on the IO dispatcher and
 * shows a placeholder until the answer arrives. Audio goes to TicketAudioAttachment. That
 * composable resolves a RecordingAccess once per path and hands it to a CallRecordingPlayback,
 * whose state flow drives the button label, the time text and the slider. Pending RecordingRequest
 * objects are cancelled when the composables leave composition, and the player is released on
 * ON_STOP and on disposal.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.data.sync.CallRecordingClient
import ru.garvatix.app.data.sync.RecordingAccess
import ru.garvatix.app.data.sync.RecordingRequest
import ru.garvatix.app.model.TicketEvent
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.model.hasAudioAttachment

@Composable
fun EventAttachment(
    ticket: TicketSummary,
    event: TicketEvent,
    imageContent: @Composable () -> Unit,
) {
    val appContext = LocalContext.current
    val attachmentPath = event.attachmentPath.orEmpty()
    val possiblyProtected = attachmentPath.startsWith("https://") ||
        attachmentPath.startsWith("/mobile/files/")
    // The type lookup runs only when the event is not already audio, carries no MIME type, sits on
    // a gateway-style path and the transport mode allows the API.
    val canInspect = !event.hasAudioAttachment() &&
        event.attachmentMimeType.isNullOrBlank() &&
        possiblyProtected &&
        TransportModeStore(appContext).load().allowsApi

    var resolvedMime by remember(attachmentPath, event.attachmentMimeType) {
        mutableStateOf(event.attachmentMimeType)
    }
    // This starts true exactly when a lookup will run, so the placeholder shows from the first
    // frame instead of the image renderer.
    var inspecting by remember(attachmentPath, canInspect) { mutableStateOf(canInspect) }
    // Each path gets its own request, and the effect below cancels the old one when the path
    // changes or the composable leaves, so a pending lookup can stop early.
    val inspectionRequest = remember(attachmentPath) { RecordingRequest() }
    DisposableEffect(inspectionRequest) {
        onDispose { inspectionRequest.cancel() }
    }

    LaunchedEffect(attachmentPath, canInspect) {
        if (!canInspect) return@LaunchedEffect
        try {
            resolvedMime = withContext(Dispatchers.IO) {
                CallRecordingClient(
                    appContext,
                    ticket.id,
                    ticket.routeId,
                ).attachmentMimeType(attachmentPath, inspectionRequest)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the effect really stops, while other failures are
            // swallowed.
            throw error
        } catch (_: Exception) {
            // Fall back to the image renderer.
        } finally {
            // This runs after success, failure and cancellation alike, so the placeholder never
            // stays up for good.
            inspecting = false
        }
    }

    val mime = resolvedMime.orEmpty()
    // The check ignores case, so a resolved type of "Audio/ogg" still picks the audio branch.
    if (event.hasAudioAttachment() || mime.startsWith("audio/", ignoreCase = true)) {
        TicketAudioAttachment(
            ticket = ticket,
            event = event.copy(attachmentMimeType = resolvedMime ?: event.attachmentMimeType),
        )
    } else if (inspecting) {
        Text("Проверяем вложение…", style = MaterialTheme.typography.bodySmall)
    } else {
        imageContent()
    }
}

@Composable
fun TicketAudioAttachment(ticket: TicketSummary, event: TicketEvent) {
    // An event with no path renders nothing at all.
    val attachmentPath = event.attachmentPath ?: return
    val appContext = LocalContext.current
    val gatewayPath = attachmentPath.startsWith("https://") ||
        attachmentPath.startsWith("/mobile/files/")
    val mainChannelAllowed = TransportModeStore(appContext).load().allowsApi
    val playback = remember(ticket.id, event.id, attachmentPath) {
        CallRecordingPlayback(appContext)
    }
    val player by playback.state.collectAsState()
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var preparing by remember(attachmentPath) { mutableStateOf(false) }
    var failed by remember(attachmentPath) { mutableStateOf(false) }
    var prepareRequest by remember(attachmentPath) { mutableStateOf<RecordingRequest?>(null) }
    var access by remember(attachmentPath) { mutableStateOf<RecordingAccess?>(null) }
    var dragging by remember(attachmentPath) { mutableStateOf<Float?>(null) }

    // On ON_STOP, preparing is reset here by hand, because once prepareRequest is null the
    // coroutine's finally block no longer matches and would leave it true.
    DisposableEffect(playback, lifecycle) {
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            if (lifecycleEvent == Lifecycle.Event.ON_STOP) {
                prepareRequest?.cancel()
                prepareRequest = null
                preparing = false
                playback.release()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            prepareRequest?.cancel()
            playback.release()
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = event.attachmentName?.takeIf { it.isNotBlank() } ?: "Аудиозапись",
            style = MaterialTheme.typography.titleSmall,
        )
        // A gateway path cannot play while the API is disallowed, so only a notice is shown and
        // the controls are skipped.
        if (gatewayPath && !mainChannelAllowed) {
            Text(
                "Аудио доступно через основной канал",
                style = MaterialTheme.typography.bodySmall,
            )
            return@Column
        }

        // The button stays disabled both while access is being resolved and while the player
        // itself prepares.
        val busy = preparing || player.preparing
        Row {
            TextButton(
                onClick = {
                    if (player.playing) {
                        playback.pause()
                        return@TextButton
                    }
                    val request = RecordingRequest()
                    prepareRequest?.cancel()
                    prepareRequest = request
                    preparing = true
                    failed = false
                    scope.launch {
                        try {
                            // After the first success, access is reused so replays skip the probe.
                            // A null result is stored as null, so a retry probes again.
                            val ready = access ?: withContext(Dispatchers.IO) {
                                if (gatewayPath) {
                                    CallRecordingClient(
                                        appContext,
                                        ticket.id,
                                        ticket.routeId,
                                    ).probeAttachment(attachmentPath, request)
                                } else {
                                    RecordingAccess.local(appContext, attachmentPath)
                                }
                            }
                            // Results from a request that was replaced or cancelled by ON_STOP are
                            // dropped and touch no state.
                            if (!request.cancelled) {
                                access = ready
                                if (ready == null) failed = true else playback.play(ready)
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            if (!request.cancelled) failed = true
                        } finally {
                            // Only the newest request clears the flag, so an older coroutine that
                            // finishes late cannot hide the loading label of a newer one.
                            if (prepareRequest === request) preparing = false
                        }
                    }
                },
                enabled = !busy,
            ) {
                // Loading takes priority over playing, and playing over failed, so a retry label
                // never shows mid-load.
                Text(
                    when {
                        busy -> "Загружаем…"
                        player.playing -> "Пауза"
                        failed || player.failed -> "Повторить"
                        else -> "Слушать"
                    }
                )
            }
            Text("${audioAttachmentTime(player.position)} / ${audioAttachmentTime(player.duration)}")
        }
        if (failed || player.failed) {
            Text(
                "Не удалось загрузить аудиозапись",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The slider stays hidden until the player reports a positive duration, which also keeps
        // the value range from collapsing to 0..0.
        if (player.duration > 0) {
            // While the user drags, the dragged value overrides the live position, and the player
            // seeks only once the drag ends.
            Slider(
                value = dragging ?: player.position
                    .coerceIn(0, player.duration)
                    .toFloat(),
                onValueChange = { dragging = it },
                valueRange = 0f..player.duration.toFloat(),
                onValueChangeFinished = {
                    dragging?.let { playback.seek(it.toInt()) }
                    dragging = null
                },
            )
        }
    }
}

/**
 * Integer division drops leftover milliseconds and minutes are never folded into hours, so 125_900
 * gives "2:05" and 3_700_000 gives "61:40".
 */
private fun audioAttachmentTime(millis: Int): String {
    val totalSeconds = millis / 1_000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}
