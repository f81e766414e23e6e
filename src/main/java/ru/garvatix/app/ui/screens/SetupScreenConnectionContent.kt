/*
 * Renders the connection section of the setup screen as a Compose extension on a holder whose
 * mutable states and activity-result launchers come from the caller. Each text edit goes to a
 * remembered change handler that is given the input, resolved-code and error states. The field's
 * error styling and the message below it both read the error state, so they recompose together.
 * The two buttons hand their launchers to small click objects, and clicks on the help text go to a
 * handler given that same annotated string and the context.
 */
package ru.garvatix.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

// State and launchers used by the connection section of the setup screen.
internal class SetupScreenConnectionContent(
    val phoneHelpText: AnnotatedString,
    val connectionCodeInput: MutableState<String>,
    val resolvedConnectionCode: MutableState<String>,
    val connectionError: MutableState<String?>,
    val qrGalleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val qrCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val context: Context,
)

/**
 * Declared as invoke so that a holder instance can be called like a composable, e.g. content().
 */
@Composable
internal operator fun SetupScreenConnectionContent.invoke() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Подключение", style = MaterialTheme.typography.titleMedium)
        Text(
            "Можно ввести код вручную или загрузить его из QR-кода.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // remember without keys keeps the first handler for the life of this composition, so it
        // stays bound to the state objects passed in at that time; replacing them in the holder
        // later would not reach it.
        val applyCode = remember {
            ConnectionCodeChangeHandler(connectionCodeInput, resolvedConnectionCode, connectionError)
        }

        OutlinedTextField(
            value = connectionCodeInput.value,
            onValueChange = applyCode,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Код подключения") },
            placeholder = { Text("принимающий номер, токен, ссылка") },
            isError = connectionError.value != null,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f on both buttons splits the row's width evenly, minus the 8 dp gap.
            OutlinedButton(
                onClick = GalleryLauncherClick(qrGalleryLauncher),
                modifier = Modifier.weight(1f),
            ) {
                Text("Загрузить с файла")
            }
            OutlinedButton(
                onClick = CameraPermissionClick(qrCameraPermissionLauncher),
                modifier = Modifier.weight(1f),
            ) {
                Text("Сделать снимок")
            }
        }

        // Read once into a local so the null check smart-casts and the text shown matches the
        // value that was tested.
        val errorMsg = connectionError.value
        if (errorMsg != null) {
            Text(
                text = errorMsg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        ClickableText(
            text = phoneHelpText,
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            onClick = PhoneHelpClickHandler(phoneHelpText, context),
        )
    }
}
