/*
 * Renders the ticket list of one route. It shows a top bar, a lazy list of controls and ticket
 * cards filtered by local search text, a floating refresh card and two archive dialogs.
 * GroupTicketsScreen owns only UI state (the search text and two dialog flags) and hands it as
 * MutableState to groupTicketsItems. Tickets, mode and archive state arrive as parameters, and
 * every change goes back out through the callbacks. An effect watches the scroll position and
 * calls the archive-load callback each time the list end becomes visible, but only while the
 * archive is enabled, incomplete and not refreshing, and only in the ALL or DONE modes.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

import ru.garvatix.app.data.local.ArchiveLoadState
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.RouteSummary
import ru.garvatix.app.model.TicketListMode
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.ui.theme.EadsBlack
import ru.garvatix.app.ui.theme.EadsGold
import ru.garvatix.app.ui.theme.EadsSuccess

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupTicketsScreen(
    route: RouteSummary,
    currentUser: AppUser,
    tickets: List<TicketSummary>,
    currentMode: TicketListMode,
    routeDoneCount: Int,
    archiveState: ArchiveLoadState,
    isRefreshing: Boolean,
    refreshStartedAtEpochMillis: Long?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadArchive: () -> Unit,
    onArchiveEnabledChanged: (Boolean) -> Unit,
    onModeSelected: (TicketListMode) -> Unit,
    onTicketClick: (TicketSummary) -> Unit
) {
    // These three states are remembered with route.id as key, so opening another route clears the
    // search text and closes both dialogs.
    val searchQuery = remember(route.id) { mutableStateOf("") }
    val showArchiveConfirm = remember(route.id) { mutableStateOf(false) }
    val showArchiveHelp = remember(route.id) { mutableStateOf(false) }
    // The filter runs again only when the tickets list or the query changes, not on every
    // recomposition.
    val visibleTickets = remember(tickets, searchQuery.value) {
        filterBySearch(tickets, searchQuery.value)
    }
    // The same list state drives the LazyColumn and the end-of-list check in the effect below.
    val listState = rememberLazyListState()
    // The long-running collector reads the latest onLoadArchive through this holder, so a new
    // lambda from the caller does not restart the effect.
    val loadNext = rememberUpdatedState(onLoadArchive)

    // A change in any key cancels the running collector and checks the guard again. After a
    // portion loads and archiveState changes, a fresh collector starts. Its first value is emitted
    // anew, so if the end is still visible the next portion is requested at once.
    LaunchedEffect(route.id, archiveState, currentMode, isRefreshing) {
        // Loading stops here when the archive is off or complete, during a refresh, or in the NEW,
        // IN_PROGRESS and MINE modes.
        if (
            !archiveState.enabled ||
            archiveState.isComplete ||
            isRefreshing ||
            currentMode !in setOf(TicketListMode.ALL, TicketListMode.DONE)
        ) return@LaunchedEffect

        // Request the next archive portion once the end of the list becomes visible.
        snapshotFlow {
            // totalItemsCount also counts the controls item and the empty placeholder. Example:
            // with 20 tickets there are 21 items, so reaching last visible index 20 gives true.
            // With no tickets, the controls and placeholder items are both visible, which also
            // gives true.
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 && lastVisibleIndex >= layoutInfo.totalItemsCount - 1
        }
            .distinctUntilChanged()
            .collect { reachedEnd ->
                if (reachedEnd) {
                    loadNext.value.invoke()
                }
            }
    }

    // Negative counts are clamped to 0. When the total is known, the loaded count is capped at it:
    // loaded 130 and total 120 show as 120. With a total of 0 the loaded count is used unchanged.
    val archiveLoadedCount = archiveState.loadedCount.coerceAtLeast(0)
    val archiveTotalCount = archiveState.totalCount.coerceAtLeast(0)
    val archiveVisibleCount =
        if (archiveTotalCount > 0) archiveLoadedCount.coerceIn(0, archiveTotalCount) else archiveLoadedCount

    // Branch order matters. A disabled archive shows no text, and hydrating wins over the counts.
    // Examples: 40/120 gives the "not fully loaded" text, 120/120 gives the "loaded" text, and a
    // total of 0 gives the "will be loaded on next refresh" text.
    val archiveProgressText = when {
        !archiveState.enabled -> null
        archiveState.isHydrating -> "Архив восстанавливается..."
        archiveTotalCount > 0 && archiveVisibleCount < archiveTotalCount ->
            "Архив загружен не полностью: $archiveVisibleCount/$archiveTotalCount"
        archiveTotalCount > 0 -> "Архив загружен: $archiveVisibleCount/$archiveTotalCount"
        else -> "Архив будет догружен при следующем обновлении"
    }

    // Unlike the progress text, the label ignores archiveState.enabled, so it is computed even
    // while the archive is off.
    val archiveButtonLabel = when {
        archiveState.isHydrating -> "Восстанавливаем архив..."
        archiveTotalCount > 0 && archiveVisibleCount < archiveTotalCount ->
            "Догрузить архив ($archiveVisibleCount/$archiveTotalCount)"
        else -> "Обновить архив"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { GroupTicketsTitle(route) },
                navigationIcon = { BackIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = EadsBlack,
                    titleContentColor = Color.White
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The list holds the controls item first, then either the empty placeholder or one
            // card per filtered ticket.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                groupTicketsItems(
                    visibleTickets = visibleTickets,
                    currentUser = currentUser,
                    searchQuery = searchQuery,
                    archiveState = archiveState,
                    isRefreshing = isRefreshing,
                    onLoadArchive = onLoadArchive,
                    archiveProgressText = archiveProgressText,
                    currentMode = currentMode,
                    onModeSelected = onModeSelected,
                    onRefresh = onRefresh,
                    showArchiveHelp = showArchiveHelp,
                    showArchiveConfirm = showArchiveConfirm,
                    onArchiveEnabledChanged = onArchiveEnabledChanged,
                    archiveButtonLabel = archiveButtonLabel,
                    onTicketClick = onTicketClick
                )
            }

            // The card overlays the top of the list whenever a start time is given. isRefreshing
            // is not consulted here.
            if (refreshStartedAtEpochMillis != null) {
                RefreshStatusCard(
                    refreshStartedAtEpochMillis = refreshStartedAtEpochMillis,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }

    // Confirming first enables the archive, then requests the first portion, then closes the
    // dialog.
    if (showArchiveConfirm.value) {
        AlertDialog(
            onDismissRequest = { showArchiveConfirm.value = false },
            title = { ArchiveConfirmTitle() },
            text = { ArchiveConfirmText() },
            confirmButton = {
                Button(
                    onClick = {
                        onArchiveEnabledChanged(true)
                        onLoadArchive()
                        showArchiveConfirm.value = false
                    }
                ) {
                    ArchiveConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showArchiveConfirm.value = false }
                ) {
                    ArchiveCancelLabel()
                }
            }
        )
    }

    // The help dialog only explains the archive and has a single dismiss button.
    if (showArchiveHelp.value) {
        AlertDialog(
            onDismissRequest = { showArchiveHelp.value = false },
            title = { ArchiveHelpTitle() },
            text = { ArchiveHelpText() },
            confirmButton = {
                TextButton(onClick = { showArchiveHelp.value = false }) {
                    ArchiveHelpDismissLabel()
                }
            }
        )
    }
}

/**
 * Shows a progress bar and the seconds elapsed since the refresh started, updated by a ticking
 * effect.
 */
@Composable
private fun RefreshStatusCard(
    refreshStartedAtEpochMillis: Long?,
    modifier: Modifier = Modifier
) {
    // The counter is keyed to the start time, so a new refresh starts counting from 0.
    val refreshElapsedMillis = remember(refreshStartedAtEpochMillis) { mutableStateOf(0L) }
    LaunchedEffect(refreshStartedAtEpochMillis) {
        // The null branch resets the counter. From GroupTicketsScreen this card is only shown with
        // a non-null start time.
        if (refreshStartedAtEpochMillis == null) {
            refreshElapsedMillis.value = 0L
            return@LaunchedEffect
        }
        // The loop ticks once a second until the effect is cancelled, which happens when the start
        // time changes or the card leaves composition. A clock behind the start time yields 0, not
        // a negative value.
        while (true) {
            refreshElapsedMillis.value = (System.currentTimeMillis() - refreshStartedAtEpochMillis).coerceAtLeast(0L)
            delay(1000)
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = EadsGold.copy(alpha = 0.96f),
        tonalElevation = 4.dp,
        shadowElevation = 4.dp,
        shape = MaterialTheme.shapes.medium
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(
                text = "Обновление заявок…",
                style = MaterialTheme.typography.labelLarge,
                color = EadsBlack
            )
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            )
            // Under one second, tenths are shown with a floor of 0.1: 0 ms shows "0.1" and 450 ms
            // shows "0.4". From 1000 ms on, whole seconds are truncated: 2999 ms shows "2".
            // Because updates come once a second, the tenths form appears only on the first tick.
            Text(
                text = if (refreshElapsedMillis.value < 1000L) {
                    "Идет обновление: 0.${(refreshElapsedMillis.value / 100L).coerceAtLeast(1L)} c"
                } else {
                    "Идет обновление: ${refreshElapsedMillis.value / 1000L} c"
                },
                style = MaterialTheme.typography.bodySmall,
                color = EadsBlack,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
    }
}

@Composable
internal fun StatusBadge(status: TicketStatus) {
    // Maps each status to a tinted background, a text color and a Russian label. The when has no
    // else, so any new TicketStatus value must be added here for the code to compile.
    val (containerColor, contentColor, label) = when (status) {
        TicketStatus.NEW -> Triple(
            MaterialTheme.colorScheme.tertiary.copy(alpha = 0.12f),
            MaterialTheme.colorScheme.tertiary,
            "Новая"
        )
        TicketStatus.IN_PROGRESS -> Triple(
            MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
            EadsBlack,
            "В работе"
        )
        TicketStatus.DONE -> Triple(
            EadsSuccess.copy(alpha = 0.12f),
            EadsSuccess,
            "Устранена"
        )
    }

    Surface(
        color = containerColor,
        shape = MaterialTheme.shapes.small
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = contentColor,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}

/**
 * Lowercase Russian names of the list modes; the when is exhaustive in the same way as in
 * StatusBadge.
 */
internal fun modeLabel(mode: TicketListMode): String = when (mode) {
    TicketListMode.ALL -> "все"
    TicketListMode.NEW -> "новые"
    TicketListMode.IN_PROGRESS -> "в работе"
    TicketListMode.DONE -> "закрытые"
    TicketListMode.MINE -> "мои"
}

/**
 * The query is trimmed and lowercased, then matched as a substring of the lowercased number,
 * address or description. A blank query returns the input list itself. Example: "  Lenina "
 * becomes "lenina" and matches the address "ul. Lenina 5".
 */
private fun filterBySearch(
    tickets: List<TicketSummary>,
    query: String
): List<TicketSummary> {
    val normalizedQuery = query.trim().lowercase()
    if (normalizedQuery.isBlank()) return tickets

    return tickets.filter { ticket ->
        ticket.number.lowercase().contains(normalizedQuery) ||
            ticket.address.lowercase().contains(normalizedQuery) ||
            ticket.description.lowercase().contains(normalizedQuery)
    }
}

// Drops the generated header lines (title, number, address) from the preview text.
internal fun sanitizeTicketPreview(text: String): String {
    // Every line is trimmed, whether or not a header is found, so indentation in the description
    // is lost.
    val lines = text.lines().map { it.trim() }.toMutableList()
    // The header is dropped only when all three first lines match exactly in this order. Example:
    // "Заявка", "номер 12", "Адрес Mira 3", "Leak" leaves just "Leak".
    if (
        lines.size >= 3 &&
        lines[0] == "Заявка" &&
        lines[1].startsWith("номер ") &&
        lines[2].startsWith("Адрес ")
    ) {
        // Removing index 0 three times drops the first three lines, because each removal shifts
        // the rest up.
        lines.removeAt(0)
        lines.removeAt(0)
        lines.removeAt(0)
    }
    // The final trim removes blank lines left at either end after the header is dropped.
    return lines.joinToString("\n").trim()
}

@Composable
private fun GroupTicketsTitle(route: RouteSummary) {
    // The description line appears under the title only when it has non-whitespace text.
    Column {
        Text(text = route.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        if (route.description.isNotBlank()) {
            Text(text = route.description, style = MaterialTheme.typography.bodySmall, color = EadsGold)
        }
    }
}

@Composable
private fun BackIcon(onBack: () -> Unit) {
    // The back arrow tint is fixed white to match the dark top bar.
    IconButton(onClick = onBack) {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
    }
}

/** The route's controls (modes, search, archive), then one card per ticket. */
private fun LazyListScope.groupTicketsItems(
    visibleTickets: List<TicketSummary>,
    currentUser: AppUser,
    searchQuery: MutableState<String>,
    archiveState: ArchiveLoadState,
    isRefreshing: Boolean,
    onLoadArchive: () -> Unit,
    archiveProgressText: String?,
    currentMode: TicketListMode,
    onModeSelected: (TicketListMode) -> Unit,
    onRefresh: () -> Unit,
    showArchiveHelp: MutableState<Boolean>,
    showArchiveConfirm: MutableState<Boolean>,
    onArchiveEnabledChanged: (Boolean) -> Unit,
    archiveButtonLabel: String,
    onTicketClick: (TicketSummary) -> Unit
) {
    // Lazy list keys must be unique across the whole list, so ticket ids must also differ from the
    // "controls" and "empty" keys.
    item(key = "controls") {
        Column {
            GroupTicketsColumnContent(
                currentUser = currentUser,
                searchQuery = searchQuery,
                archiveState = archiveState,
                isRefreshing = isRefreshing,
                onLoadArchive = onLoadArchive,
                archiveProgressText = archiveProgressText,
                currentMode = currentMode,
                onModeSelected = onModeSelected,
                onRefresh = onRefresh,
                showArchiveHelp = showArchiveHelp,
                showArchiveConfirm = showArchiveConfirm,
                onArchiveEnabledChanged = onArchiveEnabledChanged,
                archiveButtonLabel = archiveButtonLabel
            )
        }
    }
    // The placeholder shows whenever the filtered list is empty, including when the search matches
    // no ticket.
    if (visibleTickets.isEmpty()) {
        item(key = "empty") {
            Text(
                text = "Заявок нет",
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    // Cards are keyed by ticket id, so a card keeps its item identity when tickets are added,
    // removed or reordered.
    items(items = visibleTickets, key = { it.id }) { ticket ->
        Card(onClick = { onTicketClick(ticket) }, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Заявка ${ticket.number}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    StatusBadge(ticket.status)
                }
                if (ticket.address.isNotBlank()) {
                    Text(text = ticket.address, style = MaterialTheme.typography.bodyMedium)
                }
                // The preview drops the generated header lines and is cut to three lines with an
                // ellipsis.
                Text(
                    text = sanitizeTicketPreview(ticket.description),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The performer line appears only when effectiveOwnerName returns a non-null
                // value.
                ticket.effectiveOwnerName()?.let {
                    Text(text = "Исполнитель: $it", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * Each dialog text is wrapped in its own small composable, so the dialog slots above stay short.
 */
@Composable
private fun ArchiveConfirmTitle() = Text("Загрузить архив?")

@Composable
private fun ArchiveConfirmText() =
    Text("Закрытые заявки маршрута будут загружаться порциями при прокрутке списка до конца.")

@Composable
private fun ArchiveConfirmLabel() = Text("Загрузить")

@Composable
private fun ArchiveCancelLabel() = Text("Отмена")

@Composable
private fun ArchiveHelpTitle() = Text("Архив")

@Composable
private fun ArchiveHelpText() =
    Text("Архив — закрытые заявки маршрута. Включите его, чтобы видеть их в режимах «все» и «закрытые».")

@Composable
private fun ArchiveHelpDismissLabel() = Text("Понятно")
