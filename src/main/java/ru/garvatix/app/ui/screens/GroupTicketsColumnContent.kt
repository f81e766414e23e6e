/*
 * Renders the control header for a ticket list: the user's profile line, a row of mode tabs, a
 * search field, an archive switch with a help button and a refresh button. When the archive is on,
 * it also shows a load-archive button. A progress line appears whenever one is given. All data
 * comes in as parameters and every action goes back out through callbacks or the passed
 * MutableState holders, so the composable keeps no state of its own. The search text is written
 * straight into searchQuery, while showArchiveHelp and showArchiveConfirm are only ever set to
 * true here.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.garvatix.app.R
import ru.garvatix.app.data.local.ArchiveLoadState
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.model.TicketListMode

/**
 * Theme colour for the icon and text of unselected tabs; it has to be composable because
 * MaterialTheme reads the current composition.
 */
@Composable
private fun OnSurfaceColor(): Color = MaterialTheme.colorScheme.onSurface

/**
 * Stacks a mode's icon over its one-line label, both turning white when this is the selected mode
 * so they contrast with the primary-coloured Surface drawn behind the selected tab.
 */
@Composable
private fun ModeTabLabel(mode: TicketListMode, currentMode: TicketListMode) {
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            painter = painterResource(id = ticketListModeIconRes(mode)),
            contentDescription = null,
            tint = if (mode == currentMode) Color.White else OnSurfaceColor()
        )
        Text(
            text = modeLabel(mode),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp),
            color = if (mode == currentMode) Color.White else OnSurfaceColor()
        )
    }
}

/**
 * Declared on ColumnScope, so it can only be called where a Column receiver is in scope;
 * archiveButtonLabel and archiveProgressText are shown exactly as given, with no text built here.
 */
@Composable
internal fun ColumnScope.GroupTicketsColumnContent(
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
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "Профиль: ${currentUser.fullName}",
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tabs appear in this fixed order, and a mode left out of this list gets no tab even
            // if ticketListModeIconRes maps it. Clicking only reports the mode; the highlight
            // moves when the caller passes it back as currentMode.
            listOf(
                TicketListMode.ALL,
                TicketListMode.NEW,
                TicketListMode.IN_PROGRESS,
                TicketListMode.DONE,
                TicketListMode.MINE
            ).forEach { mode ->
                Surface(
                    modifier = Modifier.clickable { onModeSelected(mode) },
                    shape = MaterialTheme.shapes.small,
                    color = if (mode == currentMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                ) {
                    ModeTabLabel(mode, currentMode)
                }
            }
        }
        // Each keystroke replaces searchQuery.value, so whoever reads that state sees the raw
        // text, neither trimmed nor filtered.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { query -> searchQuery.value = query },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            label = { Text("Поиск") },
            placeholder = { Text("Введите любое слово") },
            singleLine = true
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Архив")
                // Tapping the help icon only raises showArchiveHelp; nothing here displays or
                // closes the help.
                Surface(
                    modifier = Modifier.clickable { showArchiveHelp.value = true },
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_tab_about),
                        contentDescription = "О режиме загрузки архива",
                        tint = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(6.dp)
                    )
                }
                // The switch position mirrors archiveState.enabled rather than local state, so
                // after a tap to turn it on it stays off until the caller updates that state,
                // while turning it off calls onArchiveEnabledChanged(false) at once. Both
                // directions are locked while a refresh runs.
                Switch(
                    checked = archiveState.enabled,
                    // Turning the archive on asks for confirmation first
                    onCheckedChange = { checked ->
                        if (checked) showArchiveConfirm.value = true else onArchiveEnabledChanged(false)
                    },
                    enabled = !isRefreshing
                )
            }
            TextButton(
                onClick = onRefresh,
                enabled = !isRefreshing
            ) {
                // While refreshing, a small spinner takes the label's place inside the disabled
                // button.
                if (isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Обновить")
                }
            }
        }
        // The load-archive button exists only while the archive is switched on.
        if (archiveState.enabled) {
            // Enabled when no refresh is running and either the archive is incomplete or hydration
            // is under way: isComplete=false gives enabled, isComplete=true with isHydrating=false
            // gives disabled, and both true gives enabled.
            TextButton(
                onClick = onLoadArchive,
                enabled = !isRefreshing &&
                    (!archiveState.isComplete || archiveState.isHydrating)
            ) {
                Text(archiveButtonLabel)
            }
        }
        // A null message draws nothing, so no empty line takes up space.
        archiveProgressText?.let { msg ->
            Text(
                text = msg,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The icon of a mode's tab. */
internal fun ticketListModeIconRes(mode: TicketListMode): Int = when (mode) {
    // The when is used as an expression, so the compiler demands a branch for every mode; a new
    // mode needs its own drawable here.
    TicketListMode.ALL -> R.drawable.ic_tab_all
    TicketListMode.NEW -> R.drawable.ic_tab_new
    TicketListMode.IN_PROGRESS -> R.drawable.ic_tab_in_progress
    TicketListMode.DONE -> R.drawable.ic_tab_done
    TicketListMode.MINE -> R.drawable.ic_tab_mine
}
