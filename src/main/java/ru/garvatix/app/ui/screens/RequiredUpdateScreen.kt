/*
 * Shows a full-screen notice that this version is too old, with a single button that asks
 * UpdateSource to open the update. The text names the minimum version it is given. The screen
 * holds no state of its own beyond the UpdateSource.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.garvatix.app.ui.theme.EadsBlack
import ru.garvatix.app.updates.UpdateSource

/** Blocks the app until it is updated; the button opens the update for this install's channel. */
@Composable
fun RequiredUpdateScreen(requiredVersion: String) {
    val context = LocalContext.current
    // remember keyed on the context keeps one UpdateSource across recompositions and builds a new
    // one only if the context changes.
    val updateSource = remember(context) { UpdateSource(context) }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Требуется обновление",
            style = MaterialTheme.typography.headlineSmall,
            color = EadsBlack
        )
        Text(
            text = "Для работы нужна версия $requiredVersion или новее.",
            textAlign = TextAlign.Center
        )
        Button(onClick = { updateSource.openUpdate() }) { Text("Обновить") }
    }
}
