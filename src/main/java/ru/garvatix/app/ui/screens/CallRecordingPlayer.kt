/*
 * Shows a ticket's call recordings, one row each, but only when the stored transport mode allows
 * API access. Each row probes its recording on the IO dispatcher, then shows a status line, a
 * play/pause button, a time label and a seek slider, all driven by the state flow of its own
 * CallRecordingPlayback. The parent holds which row is selected, and a row pauses when it loses
 * the selection. On ON_STOP, a row releases its player and cancels its probe request. A retry
 * counter builds a fresh request and reruns the probe.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.data.sync.CallRecordingClient
import ru.garvatix.app.data.sync.RecordingAccess
import ru.garvatix.app.data.sync.RecordingRequest
import ru.garvatix.app.data.sync.recordingCandidates
import ru.garvatix.app.model.CallRecording
import ru.garvatix.app.model.TicketSummary

@Composable
fun TicketCallRecordings(ticket: TicketSummary) {
    val context = LocalContext.current
    // The return comes before any remember call, so nothing renders when the mode forbids the API.
    // The store is built and loaded on every recomposition.
    if (!TransportModeStore(context).load().allowsApi) return
    // The candidates are recomputed only when the ticket id, its recording list or its creation
    // time changes.
    val candidates = remember(ticket.id, ticket.callRecordings, ticket.createdAt) { recordingCandidates(ticket) }
    // This is keyed by ticket id, so switching tickets clears the selection. Null means no row is
    // selected.
    val selectedRecordingId = remember(ticket.id) { mutableStateOf<String?>(null) }

    candidates.forEach { recording ->
        key(ticket.id, recording.id) {
            CallRecordingRow(
                ticket = ticket,
                recording = recording,
                selected = selectedRecordingId.value == recording.id,
                onSelect = { selectedRecordingId.value = recording.id },
            )
        }
    }
}

@Composable
private fun CallRecordingRow(ticket: TicketSummary, recording: CallRecording, selected: Boolean, onSelect: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Each ticket and recording pair gets one player, which is recreated if either id changes.
    val playback = remember(ticket.id, recording.id) { CallRecordingPlayback(context) }
    val playbackState by playback.state.collectAsState()
    val access = remember { mutableStateOf<RecordingAccess?>(null) }
    val availability = remember { mutableStateOf("checking") }
    val retry = remember { mutableStateOf(0) }
    val draggedPosition = remember { mutableStateOf<Float?>(null) }
    // Bumping retry creates a new request, and because the request is a key of the
    // DisposableEffect below, the observer is re-registered for it.
    val request = remember(retry.value) { RecordingRequest() }
    DisposableEffect(playback, lifecycle, request) {
        // Stop playback and the probe when the screen stops; probe again on return if it was cut off.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                playback.release()
                request.cancel()
            }
            // ON_STOP always cancels the request, so the next ON_START bumps retry, which rebuilds
            // the request and reruns the probe.
            if (event == Lifecycle.Event.ON_START && request.cancelled) {
                retry.value += 1
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            request.cancel()
            playback.release()
        }
    }
    // Only the selected row may keep playing, so starting another row pauses this one.
    LaunchedEffect(selected) { if (!selected) playback.pause() }

    // The probe reruns when the ticket, the download path or retry changes, and each restart
    // cancels the previous run.
    LaunchedEffect(ticket.id, recording.downloadPath, retry.value) {
        availability.value = "checking"
        try {
            access.value = withContext(Dispatchers.IO) {
                CallRecordingClient(context, ticket.id, ticket.routeId).probe(recording, request)
            }
            availability.value = if (access.value == null) "missing" else "available"
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            availability.value = "failed"
        }
    }
    // A null probe result hides the row entirely instead of showing an error.
    if (availability.value == "missing") return

    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(recording.name, style = MaterialTheme.typography.titleSmall)
        when {
            availability.value == "checking" -> Text("Проверяем запись…", style = MaterialTheme.typography.bodySmall)
            // Load and playback failures share one retry path. It releases the player and bumps
            // retry, which rebuilds the request and reprobes.
            availability.value == "failed" || playbackState.failed -> {
                Text(
                    if (playbackState.failed) "Не удалось воспроизвести запись. Повторите загрузку." else "Не удалось загрузить запись. Проверьте подключение и повторите.",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = {
                    playback.release()
                    retry.value += 1
                }) { Text("Повторить") }
            }
            else -> {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(
                        enabled = !playbackState.preparing,
                        onClick = {
                            if (playbackState.playing) {
                                playback.pause()
                            } else {
                                onSelect()
                                // onSelect runs first so the other rows pause. If access is still
                                // null, nothing plays.
                                access.value?.let(playback::play)
                            }
                        },
                    ) { Text(if (playbackState.preparing) "Загружаем…" else if (playbackState.playing) "Пауза" else "Слушать") }
                    Text("${audioTime(playbackState.position)} / ${audioTime(playbackState.duration)}", Modifier.padding(top = 12.dp))
                }
                // The slider appears only for a positive duration, since 0..0 would be an empty
                // range.
                if (playbackState.duration > 0) {
                    Slider(
                        value = draggedPosition.value ?: playbackState.position.coerceIn(0, playbackState.duration).toFloat(),
                        valueRange = 0f..playbackState.duration.toFloat(),
                        onValueChange = { draggedPosition.value = it },
                        onValueChangeFinished = {
                            draggedPosition.value?.let { playback.seek(it.toInt()) }
                            draggedPosition.value = null
                        },
                    )
                }
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours. For example, 3_725_000 ms gives 62:05, and 65_000 ms gives
 * 1:05.
 */
private fun audioTime(millis: Int): String = "%d:%02d".format(millis / 60_000, (millis / 1000) % 60)
