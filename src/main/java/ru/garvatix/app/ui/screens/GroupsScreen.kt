/*
 * Draws the main route list screen: a top bar with the company and user names, then cards for
 * notifications, the duty switch, sync status and network state, followed by one card per route
 * with ticket counters and buttons that open the route's tickets in a chosen mode. Data arrives as
 * parameters, and actions that change data leave through the callbacks. Local state covers only
 * the UI: the shift hand-off dialog's fields, the elapsed refresh time, and the drag state used to
 * reorder routes. DragHandle's gesture loop feeds drag events to GroupsScreen, which turns the
 * accumulated vertical distance into onRouteMove calls, one position at a time.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.Company
import ru.garvatix.app.model.RouteCounters
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketListMode
import ru.garvatix.app.network.NetworkAvailability
import ru.garvatix.app.ui.theme.EadsBlack
import ru.garvatix.app.ui.theme.EadsGold
import ru.garvatix.app.ui.theme.EadsBorder
import ru.garvatix.app.ui.theme.EadsMuted
import ru.garvatix.app.ui.theme.EadsSuccess

/**
 * Stateless over its data: routes, counters, sync and network state come from the caller, and the
 * screen keeps only dialog, refresh-timer and drag state of its own. The list and its counters
 * change only when the caller passes new values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsScreen(
    company: Company,
    currentUser: AppUser,
    routes: List<RouteSummary>,
    routeCounters: Map<String, RouteCounters>,
    syncStatus: SyncStatus?,
    networkAvailability: NetworkAvailability,
    isRefreshing: Boolean,
    refreshStartedAtEpochMillis: Long?,
    isSharedDevice: Boolean,
    isOnDuty: Boolean,
    isDutyChanging: Boolean,
    lastShiftHandoff: ShiftHandoff?,
    onSettingsClick: () -> Unit,
    unreadNotificationCount: Int,
    onNotificationsClick: () -> Unit,
    onRefresh: () -> Unit,
    onDutyChanged: (Boolean) -> Unit,
    onShiftHandoff: suspend (String) -> Result<ShiftHandoff>,
    onRouteClick: (RouteSummary) -> Unit,
    onRouteModeClick: (RouteSummary, TicketListMode) -> Unit,
    onRouteMove: (routeId: String, targetIndex: Int) -> Unit
) {
    var showShiftDialog by remember { mutableStateOf(false) }
    // Keyed on the current user's full name, so the typed name starts empty again whenever a
    // different user is shown.
    var nextDutyName by remember(currentUser.fullName) { mutableStateOf("") }
    var shiftError by remember { mutableStateOf<String?>(null) }
    // True while onShiftHandoff is running; it disables both dialog buttons and swaps the confirm
    // label.
    var shiftSaving by remember { mutableStateOf(false) }
    // Scope tied to this composition, so a running hand-off save is cancelled if the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // The banner follows the start timestamp, not isRefreshing; isRefreshing only drives the
    // status line text.
    val refreshInProgress = refreshStartedAtEpochMillis != null
    var refreshElapsedMillis by remember { mutableStateOf(0L) }
    // Distance a held drag must accumulate before the route moves by one position, converted from
    // dp to pixels at the current density.
    val dragStepPx = with(LocalDensity.current) { 56.dp.toPx() }
    // Movement allowed during the hold before a press stops counting as a drag activation; passed
    // to DragHandle.
    val dragActivationPx = with(LocalDensity.current) { 18.dp.toPx() }
    // Upward lift applied to the card's offset while it is being dragged, so it visibly rises
    // above its neighbours.
    val dragElevationPx = with(LocalDensity.current) { 18.dp.toPx() }
    // Screen-wide marker for the route whose card is drawn lifted; only one route can hold it at a
    // time, since it is a single value shared by all items.
    var draggingRouteId by remember { mutableStateOf<String?>(null) }

    // Ticks the elapsed refresh time while a refresh is running.
    LaunchedEffect(refreshStartedAtEpochMillis) {
        // The effect restarts whenever the start timestamp changes, so a null value ends the
        // previous ticking loop and resets the counter for the next refresh.
        if (refreshStartedAtEpochMillis == null) {
            refreshElapsedMillis = 0L
            return@LaunchedEffect
        }

        // Recomputes the elapsed time every 100 ms until the effect is cancelled by a new key or
        // by leaving composition; coerceAtLeast(0) keeps the value from going negative if the
        // clock reads earlier than the start time.
        while (true) {
            refreshElapsedMillis =
                (System.currentTimeMillis() - refreshStartedAtEpochMillis).coerceAtLeast(0L)
            delay(100L)
        }
    }

    // A Box fills the Scaffold's content area, so the refresh banner can be drawn over the top of
    // the list instead of pushing it down.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            text = company.name,
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The user's name sits under the company name in the bar's title slot,
                        // tinted with the accent colour at 92% opacity.
                        Text(
                            text = currentUser.fullName,
                            style = MaterialTheme.typography.bodySmall,
                            color = EadsGold.copy(alpha = 0.92f)
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onSettingsClick) {
                        Icon(
                            imageVector = Icons.Filled.Settings,
                            contentDescription = "Настройки"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = EadsBlack,
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The first four items are fixed status cards; the route cards follow them, one item
            // per entry in routes.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // Both this Surface and the row inside it open the notifications; the
                    // Surface's own click is turned off while isDutyChanging.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isDutyChanging, onClick = onNotificationsClick),
                        shape = MaterialTheme.shapes.medium,
                        color = Color.White,
                        shadowElevation = 2.dp
                    ) {
                        NotificationsSummaryButton(
                            unreadCount = unreadNotificationCount,
                            onClick = onNotificationsClick,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp)
                        )
                    }
                }
                item {
                    // The duty switch and the hand-off button are disabled while a duty change is
                    // in progress.
                    DutyToggle(
                        isOnDuty = isOnDuty,
                        enabled = !isDutyChanging,
                        isSharedDevice = isSharedDevice,
                        lastShiftHandoff = lastShiftHandoff,
                        onOpenShiftDialog = { showShiftDialog = true },
                        onChanged = onDutyChanged
                    )
                }
                item {
                    // Only a positive timestamp counts as a completed sync; zero or a missing
                    // status falls through to the later branches.
                    val lastSyncedAt = syncStatus?.syncedAtEpochMillis?.takeIf { it > 0L }
                    val syncError: String? = null
                    // Branch order sets priority: an active refresh hides the last sync time, and
                    // a present status with no positive timestamp reads as waiting for the first
                    // sync, while a null status means sync is not set up.
                    val statusText = when {
                        isRefreshing -> "Обновление..."
                        lastSyncedAt != null -> {
                            "Обновлено: ${formatSyncTime(lastSyncedAt)}"
                        }
                        syncError != null -> syncError
                        syncStatus != null -> "Ожидает первой синхронизации"
                        else -> "Синхронизация не настроена"
                    }

                    val statusColor = when {
                        syncError != null -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The clickable row widens the touch target to include the status text,
                        // and it calls the same onRefresh as the icon button; both stop responding
                        // while isDutyChanging.
                        Row(
                            modifier = Modifier.clickable(enabled = !isDutyChanging, onClick = onRefresh),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            IconButton(
                                onClick = onRefresh,
                                enabled = !isDutyChanging
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Refresh,
                                    contentDescription = "Обновить заявки"
                                )
                            }
                            Text(
                                text = statusText,
                                color = statusColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                item {
                    // Shows a coloured dot and a label for the current connectivity state.
                    NetworkAvailabilityRow(networkAvailability)
                }
                // Keying items by route id lets the remember(route.id) state below follow its
                // route when the order changes, rather than staying at a list position.
                items(
                    items = routes,
                    key = { route -> route.id }
                ) { route ->
                    val counters = routeCounters[route.id] ?: return@items
                    // Per-card drag state: the accumulated distance toward the next move, the
                    // visual vertical offset, and whether the hold has activated the drag.
                    var dragAccumulatedPx by remember(route.id) { mutableStateOf(0f) }
                    var dragOffsetYPx by remember(route.id) { mutableStateOf(0f) }
                    var dragLongPressReady by remember(route.id) { mutableStateOf(false) }
                    // Becomes true as soon as this card's handle is pressed, because onDragStart
                    // sets the marker before the hold completes.
                    val isDragging = draggingRouteId == route.id

                    // While dragging, zIndex draws the card above its neighbours, and the lambda
                    // form of offset reads dragOffsetYPx during placement, so each movement shifts
                    // the card without recomposing its content.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (isDragging) {
                                    Modifier
                                        .zIndex(1f)
                                        .offset {
                                            IntOffset(
                                                x = 0,
                                                y = dragOffsetYPx.roundToInt()
                                            )
                                        }
                                } else {
                                    Modifier
                                }
                            ),
                        onClick = { onRouteClick(route) },
                        shape = MaterialTheme.shapes.medium,
                        elevation = CardDefaults.cardElevation(
                            defaultElevation = if (isDragging) 18.dp else 2.dp
                        ),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isDragging) {
                                // A fixed colour replaces the surface colour so the lifted card
                                // stands out from its neighbours.
                                Color(0xFFF8FAFF)
                            } else {
                                MaterialTheme.colorScheme.surface
                            }
                        )
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(
                                        text = route.title,
                                        style = MaterialTheme.typography.titleMedium,
                                        fontWeight = FontWeight.SemiBold,
                                        color = EadsBlack
                                    )
                                    Text(
                                        text = route.description,
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = EadsMuted
                                    )
                                }
                                // The handle column carries the two mode buttons above the drag
                                // icon; the callbacks below turn its gesture events into this
                                // card's drag state and reorder calls.
                                DragHandle(
                                    routeId = route.id,
                                    topContent = {
                                        RouteModeButton(
                                            label = "P",
                                            semanticsLabel = "Мои заявки",
                                            accentColor = EadsGold,
                                            innerPadding = PaddingValues(horizontal = 7.dp, vertical = 6.dp),
                                            onClick = {
                                                onRouteModeClick(route, TicketListMode.MINE)
                                            }
                                        )
                                        RouteModeButton(
                                            label = "\u0414",
                                            semanticsLabel = "Доступные заявки",
                                            accentColor = Color(0xFF8E24AA),
                                            innerPadding = PaddingValues(horizontal = 7.dp, vertical = 6.dp),
                                            onClick = {
                                                onRouteModeClick(route, TicketListMode.NEW)
                                            }
                                        )
                                    },
                                    activationDelayMillis = 220L,
                                    activationThresholdPx = dragActivationPx,
                                    onDragStart = {
                                        draggingRouteId = route.id
                                        dragAccumulatedPx = 0f
                                        dragOffsetYPx = 0f
                                    },
                                    onActivationChange = { active ->
                                        if (active) {
                                            // On activation the card is marked as dragged, lifted
                                            // by dragElevationPx, and starts accepting deltas from
                                            // a zero total.
                                            draggingRouteId = route.id
                                            dragAccumulatedPx = 0f
                                            dragOffsetYPx = -dragElevationPx
                                            dragLongPressReady = true
                                        } else {
                                            // Clears the shared marker only if it still names this
                                            // route, so this card's gesture cannot clear another
                                            // card's marker.
                                            if (draggingRouteId == route.id) {
                                                draggingRouteId = null
                                            }
                                            // Resetting the offset and total drops the card back
                                            // into its slot once the drag ends.
                                            dragAccumulatedPx = 0f
                                            dragOffsetYPx = 0f
                                            dragLongPressReady = false
                                        }
                                    },
                                    onDragDelta = { delta ->
                                        if (!dragLongPressReady) {
                                            // Deltas are ignored until the hold has activated the
                                            // drag.
                                            return@DragHandle
                                        }
                                        dragOffsetYPx += delta
                                        dragAccumulatedPx += delta

                                        val currentIndex = routes.indexOfFirst { it.id == route.id }
                                        if (currentIndex == -1) {
                                            // If the route is no longer in routes, the delta only
                                            // moves the card and no reorder is attempted.
                                            return@DragHandle
                                        }

                                        val direction = when {
                                            // The step is counted from the running total, not from
                                            // single deltas. At 112 px per step (56 dp at density
                                            // 2), deltas of +60 and then +70 reach 130, giving
                                            // direction 1. A total of +50 stays at direction 0 and
                                            // only moves the card.
                                            dragAccumulatedPx >= dragStepPx -> 1
                                            dragAccumulatedPx <= -dragStepPx -> -1
                                            else -> 0
                                        }

                                        if (direction == 0) {
                                            // Below one full step in either direction, the card
                                            // follows the finger with no reorder.
                                            return@DragHandle
                                        }

                                        val targetIndex = (currentIndex + direction)
                                            .coerceIn(0, routes.lastIndex)
                                        if (targetIndex != currentIndex) {
                                            // onRouteMove receives the route's new index. The call
                                            // is skipped when clamping left the index unchanged,
                                            // which happens only when pushing past either end.
                                            onRouteMove(route.id, targetIndex)
                                        }

                                        if (targetIndex == 0 && direction < 0) {
                                            // Reaching or pushing at the top removes the whole
                                            // accumulated distance from both offset and total, so
                                            // the card cannot drift past the first slot. Starting
                                            // from the lifted offset of −36 px, an upward total of
                                            // −112 gives an offset of −148, which goes back to −36
                                            // with a total of 0.
                                            dragOffsetYPx -= dragAccumulatedPx
                                            dragAccumulatedPx = 0f
                                        } else if (targetIndex == routes.lastIndex && direction > 0) {
                                            // Same as the top edge, mirrored for the last index
                                            // and downward movement.
                                            dragOffsetYPx -= dragAccumulatedPx
                                            dragAccumulatedPx = 0f
                                        } else {
                                            // Away from the ends, the card snaps back to its
                                            // lifted offset and one step is taken off the total
                                            // while any remainder is kept. A total of 130 − 112
                                            // leaves 18 px toward the next step, so a long drag
                                            // moves the route one index for every 112 px.
                                            dragOffsetYPx = -dragElevationPx
                                            dragAccumulatedPx -= direction * dragStepPx
                                        }
                                    },
                                    onDragEnd = {
                                        draggingRouteId = null
                                        dragAccumulatedPx = 0f
                                        dragOffsetYPx = 0f
                                        dragLongPressReady = false
                                    }
                                )
                            }

                            // Separates the title, handle and mode buttons from the counters row.
                            HorizontalDivider(color = EadsBorder)

                            // Three equal-width counters, each opening the same route on click,
                            // just like tapping the card.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                RouteCounter(
                                    label = "Новые",
                                    value = counters.newCount,
                                    color = EadsBlack,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onRouteClick(route) }
                                )
                                RouteCounter(
                                    label = "В работе",
                                    value = counters.inProgressCount,
                                    color = Color(0xFF2E7D32),
                                    modifier = Modifier.weight(1f),
                                    onClick = { onRouteClick(route) }
                                )
                                RouteCounter(
                                    label = "Выполнено",
                                    value = counters.doneCount,
                                    color = Color(0xFF7E57C2),
                                    modifier = Modifier.weight(1f),
                                    onClick = { onRouteClick(route) }
                                )
                            }
                        }
                    }
                }
            }

            // Shown while a refresh start time is set, aligned to the top of the Box and drawn
            // over the list.
            if (refreshInProgress) {
                RefreshStatusBanner(
                    refreshElapsedMillis = refreshElapsedMillis,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }

    // Needs both the local flag and a shared device, so the dialog hides if the device stops being
    // shared even while the flag is still set.
    if (showShiftDialog && isSharedDevice) {
        AlertDialog(
            onDismissRequest = { showShiftDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !shiftSaving,
                    onClick = {
                        shiftSaving = true
                        shiftError = null
                        coroutineScope.launch {
                            // The dialog closes only on success; on failure it stays open and
                            // shows the exception message, or a fixed fallback when the message is
                            // null.
                            onShiftHandoff(nextDutyName)
                                .onSuccess { showShiftDialog = false }
                                .onFailure { error ->
                                    shiftError = error.message ?: "Не удалось сохранить смену"
                                }
                            // Runs after either outcome, re-enabling both buttons.
                            shiftSaving = false
                        }
                    }
                ) {
                    // The confirm label switches while shiftSaving is true.
                    Text(
                        if (shiftSaving) {
                            "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u043c"
                        } else {
                            "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043c\u0435\u043d\u0443"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !shiftSaving,
                    onClick = {
                        shiftError = null
                        showShiftDialog = false
                    }
                ) {
                    Text("Отмена")
                }
            },
            title = { Text("\u0421\u043c\u0435\u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0430") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Names the current user as the one handing over the shift; the text field
                    // below takes the next person's name.
                    Text("Смену сдал ${currentUser.fullName}")
                    // Each edit also clears any earlier save error.
                    OutlinedTextField(
                        value = nextDutyName,
                        onValueChange = {
                            nextDutyName = it
                            shiftError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ФИО дежурного") },
                        placeholder = { Text("Например: Кузнецов Андрей Олегович") }
                    )
                    // The error line appears only after a failed save, and disappears on the next
                    // edit, on cancel or when a new save starts.
                    shiftError?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text(
                        text = "После сохранения рабочий профиль будет обновлен.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}

/**
 * A tinted pill showing "label: value": the background is the given colour at 12% opacity and the
 * text is the full colour.
 */
@Composable
private fun RouteCounter(
    label: String,
    value: Int,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.12f)
    ) {
        Text(
            text = "$label: $value",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            color = color,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
private fun NetworkAvailabilityRow(
    availability: NetworkAvailability,
    modifier: Modifier = Modifier
) {
    // The when must cover all four availability values to yield a text and colour pair; only the
    // dot takes the state's colour, while the label stays in the muted on-surface colour.
    val (text, color) = when (availability) {
        NetworkAvailability.CHECKING -> {
            "Связь: проверка связи" to MaterialTheme.colorScheme.onSurfaceVariant
        }
        NetworkAvailability.GLOBAL -> {
            "Связь: доступен глобальный интернет" to EadsSuccess
        }
        NetworkAvailability.MAIL_ONLY -> {
            "Связь: резервный канал" to EadsGold
        }
        NetworkAvailability.OFFLINE -> {
            "Связь: канал недоступен" to MaterialTheme.colorScheme.error
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty 10 dp Surface serves as the coloured status dot.
        Surface(
            modifier = Modifier.size(10.dp),
            shape = MaterialTheme.shapes.small,
            color = color
        ) {}
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Overlay shown during a refresh: a label, a progress bar and the elapsed time from
 * formatRefreshDuration.
 */
@Composable
private fun RefreshStatusBanner(
    refreshElapsedMillis: Long,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = EadsGold.copy(alpha = 0.96f),
        tonalElevation = 4.dp,
        shadowElevation = 4.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(
                text = "Обновление заявок…",
                color = EadsBlack,
                style = MaterialTheme.typography.labelLarge
            )
            // Called without a progress value, the indicator runs in indeterminate mode, since the
            // refresh reports no fraction done.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
            Text(
                text = formatRefreshDuration(refreshElapsedMillis),
                color = EadsBlack,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

/**
 * Formats to day, month, year and time down to seconds in the device's default time zone; a new
 * formatter is built on each call.
 */
private fun formatSyncTime(epochMillis: Long): String {
    val formatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm:ss")
        .withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(epochMillis))
}

/**
 * Same as formatSyncTime but without seconds; used for the last hand-off line under the duty
 * switch.
 */
private fun formatShiftTime(epochMillis: Long): String {
    val formatter = DateTimeFormatter
        .ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(epochMillis))
}

/**
 * Times below one second are shown in tenths, rounded down but at least 1: 450 ms gives "0.4" and
 * 50 ms gives "0.1". From one second on, whole seconds are shown, also rounded down, so 2999 ms
 * gives 2.
 */
private fun formatRefreshDuration(elapsedMillis: Long): String {
    if (elapsedMillis < 1_000L) {
        val tenths = (elapsedMillis / 100L).coerceAtLeast(1L)
        return "Идет обновление: 0.$tenths c"
    }

    val seconds = elapsedMillis / 1_000L
    return "Идет обновление: $seconds c"
}

/**
 * One row showing a bell icon, a title and the unread count.
 */
@Composable
private fun NotificationsSummaryButton(
    unreadCount: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // No content description, because the title text beside the icon already names the row.
        Icon(imageVector = Icons.Filled.Notifications, contentDescription = null, tint = EadsBlack)
        Text(
            text = "Уведомления",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            color = EadsBlack
        )
        // A positive count is shown in the error colour; zero or a negative count shows the "none"
        // text in the muted colour.
        Text(
            text = if (unreadCount > 0) "Новых: $unreadCount" else "Новых нет",
            style = MaterialTheme.typography.labelMedium,
            color = if (unreadCount > 0) MaterialTheme.colorScheme.error else EadsMuted
        )
    }
}

/**
 * The duty switch; on a shared device it also offers the shift hand-off and shows the last one.
 */
@Composable
private fun DutyToggle(
    isOnDuty: Boolean,
    enabled: Boolean,
    isSharedDevice: Boolean,
    lastShiftHandoff: ShiftHandoff?,
    onOpenShiftDialog: () -> Unit,
    onChanged: (Boolean) -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isOnDuty) "На дежурстве" else "Не на дежурстве",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    color = EadsBlack
                )
                // The switch holds no state of its own: it shows isOnDuty and passes each toggle
                // to onChanged, so its position changes only when the caller supplies a new
                // isOnDuty.
                Switch(checked = isOnDuty, onCheckedChange = onChanged, enabled = enabled)
            }
            if (isSharedDevice) {
                // The hand-off line appears only once a hand-off exists, showing both names and
                // the time formatted without seconds.
                lastShiftHandoff?.let {
                    Text(
                        text = "Смену сдал ${it.previousName}, принял ${it.nextName}: ${formatShiftTime(it.happenedAtEpochMillis)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = EadsMuted
                    )
                }
                // Only opens the dialog; GroupsScreen owns the dialog and shows it only on a
                // shared device.
                TextButton(onClick = onOpenShiftDialog, enabled = enabled) { Text("Передать смену") }
            }
        }
    }
}

/**
 * A small outlined button with a one-character label. Its semantics description gives screen
 * readers the full meaning that the single character lacks.
 */
@Composable
private fun RouteModeButton(
    label: String,
    semanticsLabel: String,
    accentColor: Color,
    innerPadding: PaddingValues,
    onClick: () -> Unit
) {
    // The background is the accent colour at 16% opacity, with a 1 dp border in the full accent
    // colour.
    Surface(
        modifier = Modifier
            .semantics { contentDescription = semanticsLabel }
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.small,
        color = accentColor.copy(alpha = 0.16f),
        border = BorderStroke(1.dp, accentColor)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(innerPadding),
            color = EadsBlack,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * The route's mode buttons above a handle that reorders the route: a press held for
 * activationDelayMillis without moving more than activationThresholdPx activates the drag, and
 * each vertical move is then reported to onDragDelta.
 */
@Composable
private fun DragHandle(
    routeId: String,
    topContent: @Composable ColumnScope.() -> Unit,
    activationDelayMillis: Long,
    activationThresholdPx: Float,
    onDragStart: () -> Unit,
    onActivationChange: (Boolean) -> Unit,
    onDragDelta: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Mode buttons come first, so they sit above the drag icon in the same column.
        topContent()
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = "Переместить маршрут",
            tint = EadsMuted,
            modifier = Modifier
                .size(32.dp)
                .pointerInput(routeId) {
                    awaitEachGesture {
                        // requireUnconsumed = false still catches a press that another handler has
                        // already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Called on every press before the hold is judged, so the card takes its
                        // dragging look at once, and onDragEnd is always called afterwards.
                        onDragStart()
                        // Null means the press outlasted the delay in place: the drag is active.
                        val released = withTimeoutOrNull(activationDelayMillis) {
                            while (true) {
                                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                                // Lifting the finger, losing the pointer, or moving beyond the
                                // threshold during the hold ends the wait early with true. At
                                // density 2 the 18 dp threshold is 36 px, so a 40 px move within
                                // 220 ms cancels the drag.
                                if (change == null || !change.pressed ||
                                    (change.position - down.position).getDistance() > activationThresholdPx
                                ) {
                                    return@withTimeoutOrNull true
                                }
                            }
                        }
                        // Only a completed hold activates the drag; in the early-release case no
                        // delta or activation callback is made and no event is consumed here.
                        if (released == null) {
                            onActivationChange(true)
                            // Reports the vertical change of each move and consumes it, so other
                            // handlers see these events as already used; drag returns once the
                            // pointer is lifted or the gesture ends.
                            drag(down.id) { change ->
                                onDragDelta(change.positionChange().y)
                                change.consume()
                            }
                            // Deactivation always follows the drag loop, pairing every
                            // onActivationChange(true) with a false.
                            onActivationChange(false)
                        }
                        // Runs for every gesture, activated or not, resetting the card's drag
                        // state and the shared marker.
                        onDragEnd()
                    }
                }
        )
    }
}
