/*
 * Draws the notification feed as a Scaffold with a black top bar and a lazy list of cards. Reading
 * state comes only from readAtEpochMillis, where 0 means unread. That value drives the highlight
 * colour, the bold title and whether "mark all" is enabled. The screen changes no data itself:
 * back, mark-all and tapping a card go to the caller's callbacks, and the list redraws from
 * whatever items the caller passes next.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.garvatix.app.notifications.NotificationFeedItem
import ru.garvatix.app.ui.theme.EadsBlack
import ru.garvatix.app.ui.theme.EadsMuted

/** The in-app feed of ticket notifications, newest first; unread ones are highlighted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    items: List<NotificationFeedItem>,
    onBack: () -> Unit,
    onMarkAllRead: () -> Unit,
    onOpen: (NotificationFeedItem) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Уведомления") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
                    }
                },
                actions = {
                    TextButton(onClick = onMarkAllRead, enabled = items.any { it.readAtEpochMillis == 0L }) {
                        Text("Прочитать все", color = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = EadsBlack, titleContentColor = Color.White)
            )
        }
    ) { padding ->
        if (items.isEmpty()) {
            Text("Уведомлений нет", modifier = Modifier.padding(padding).padding(16.dp), color = EadsMuted)
            // Returning here ends the content lambda, so no LazyColumn is composed for an empty
            // feed.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The sort runs on every recomposition and does not change the caller's list. Keys are
            // the item ids, so ids must be unique in one list. They let the list keep scroll
            // position and item state when a newer item moves the rest down.
            items(items = items.sortedByDescending { it.happenedAtEpochMillis }, key = { it.id }) { item ->
                val unread = item.readAtEpochMillis == 0L
                // Tapping only reports the item. Marking it read and opening the ticket are the
                // caller's work.
                Card(
                    onClick = { onOpen(item) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (unread) Color(0xFFFFF4D6) else MaterialTheme.colorScheme.surface
                    )
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(item.title, fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal)
                        Text(item.body, style = MaterialTheme.typography.bodySmall)
                        Text(
                            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
                                .format(Instant.ofEpochMilli(item.happenedAtEpochMillis)),
                            style = MaterialTheme.typography.labelSmall,
                            color = EadsMuted
                        )
                    }
                }
            }
        }
    }
}
