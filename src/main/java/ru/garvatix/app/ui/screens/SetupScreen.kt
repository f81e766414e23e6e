/*
 * Collects a connection code for a Compose setup screen, either typed or read from a QR image from
 * the gallery or the camera, decodes it and passes the result plus a shared-device flag to onSave.
 * A QR result in pendingQrCode takes precedence over typed text. ConnectionCodeCodec.decode is
 * re-run whenever its inputs change, and its result drives the status text and whether Save is
 * enabled. When a profile already exists, the entry controls are hidden and only logout and
 * reindex actions are offered. Private helpers build the section card, the camera output URI and
 * the dialer intent.
 */
package ru.garvatix.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.sync.ConnectionCodeCodec
import ru.garvatix.app.data.sync.DecodedConnectionCode
import ru.garvatix.app.data.sync.MailConnectionConfig
import ru.garvatix.app.data.sync.QrCodeDecoder
import ru.garvatix.app.ui.theme.EadsBlack

/**
 * Экран настройки подключения по коду доступа.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    currentProfile: ProfileSettings?,
    defaultConnection: MailConnectionConfig,
    onBack: (() -> Unit)? = null,
    onSave: (DecodedConnectionCode, Boolean) -> Unit,
    onReindex: (() -> Unit)? = null,
    onLogout: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var connectionCode by remember { mutableStateOf("") }
    var pendingQrCode by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on currentProfile, so the switch resets to the profile's stored flag whenever a
    // different profile object arrives. With no profile it starts as false.
    var sharedDevice by remember(currentProfile) { mutableStateOf(currentProfile?.isSharedDevice ?: false) }
    // Saveable because the camera app may cause the activity to be recreated before the
    // TakePicture result arrives. The other remember-based states above do not survive that.
    var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val isProfileConfigured = currentProfile != null
    val canEditConnection = currentProfile == null
    // A loaded QR payload wins over the text field. Any edit to the field clears pendingQrCode, so
    // decoding falls back to the typed text.
    val effectiveConnectionCode = pendingQrCode ?: connectionCode
    // Memoized on the three inputs, so decoding reruns only when one of them changes. A null
    // result means the input could not be decoded. After a QR load, the field shows a fixed label
    // but decoding uses the payload, not that label.
    val decodedInput = remember(effectiveConnectionCode, currentProfile, defaultConnection) {
        ConnectionCodeCodec.decode(
            effectiveConnectionCode,
            currentProfile,
            defaultConnection,
        )
    }
    // Falls back to currentProfile, so an already configured profile counts as loaded even while
    // the input is empty or invalid.
    val previewProfile = decodedInput?.profile ?: currentProfile
    val setupPhoneText = "+7(999)000-00-00"
    val setupPhoneUri = "tel:+79990000000"
    // The "phone" annotation spans only the styled number, and pop() closes it. The click handler
    // further down finds the annotation by character offset.
    val setupHelpText = buildAnnotatedString {
        append("Для получения кода доступа обратитесь к своему руководителю или ")
        pushStringAnnotation(tag = "phone", annotation = setupPhoneUri)
        withStyle(
            SpanStyle(
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            ),
        ) {
            append(setupPhoneText)
        }
        pop()
    }

    // Trims the decoder output. A null or blank result only sets an error and leaves any earlier
    // pendingQrCode in place. On success, the text field gets a fixed label instead of the
    // payload, and the previous error is cleared.
    fun applyDecodedCode(rawCode: String?) {
        val decodedCode = rawCode?.trim().orEmpty()
        if (decodedCode.isBlank()) {
            error = "Не удалось распознать QR-код"
            return
        }
        pendingQrCode = decodedCode
        connectionCode = "Код из QR загружен"
        error = null
    }

    // QR decoding runs off the main thread; the result is applied back to the screen state.
    fun decodeQrFromUri(uri: Uri) {
        coroutineScope.launch {
            // The decoder runs on the IO dispatcher. The state updates in applyDecodedCode happen
            // after withContext returns, back on the composition's scope.
            val decodedCode = withContext(Dispatchers.IO) {
                QrCodeDecoder.decodeConnectionCode(context, uri)
            }
            applyDecodedCode(decodedCode)
        }
    }

    // GetContent yields null when the picker is cancelled, and that case is ignored without an
    // error.
    val qrGalleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            decodeQrFromUri(uri)
        }
    }

    // The stored URI is read and cleared before branching, so a later capture cannot reuse it. A
    // failed capture sets an error. A successful capture with no stored URI does nothing.
    val qrCameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { success ->
        val photoUri = pendingCameraUri
        pendingCameraUri = null
        if (success && photoUri != null) {
            decodeQrFromUri(photoUri)
        } else if (!success) {
            error = "Не удалось получить снимок QR-кода"
        }
    }

    // The order matters: permission first, then the URI is created and stored, and only then is
    // the camera launched. The TakePicture callback reads pendingCameraUri, so storing it after
    // launch would lose the photo.
    val qrCameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            error = "Доступ к камере не разрешен"
            return@rememberLauncherForActivityResult
        }
        val photoUri = context.createSetupCameraUri()
        pendingCameraUri = photoUri
        qrCameraLauncher.launch(photoUri)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройка АДС") },
                navigationIcon = {
                    if (onBack != null) {
                        // The back arrow is rendered only when the caller supplies onBack.
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Назад",
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = EadsBlack,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SetupSection {
                Text("Настройки доступа", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (previewProfile != null) {
                        "Профиль загружен"
                    } else {
                        "Введите код доступа или отсканируйте QR-код"
                    },
                )
            }
            SetupSection {
                Text("Условия использования", style = MaterialTheme.typography.titleMedium)
                Text("Код доступа выдается руководителем и предназначен только для вашей учетной записи.")
            }
            TextButton(
                onClick = { context.openDialer(setupPhoneUri) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Позвонить") }

            // The logout and reindex actions each need both a configured profile and a non-null
            // callback.
            if (isProfileConfigured && onLogout != null) {
                Button(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Выйти из учетной записи")
                }
            }
            if (isProfileConfigured && onReindex != null) {
                TextButton(
                    onClick = onReindex,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Переиндексировать почту") }
            }

            // With a configured profile, none of the following is shown: code entry, QR buttons,
            // error text, shared-device switch or Save.
            if (canEditConnection) {
                SetupSection {
                    // Using start = end = offset returns only annotations covering the tapped
                    // character. Taps outside the number give an empty list, and nothing happens.
                    ClickableText(
                        text = setupHelpText,
                        style = MaterialTheme.typography.bodyMedium,
                        onClick = { offset ->
                            setupHelpText.getStringAnnotations(tag = "phone", start = offset, end = offset)
                                .firstOrNull()
                                ?.let { context.openDialer(it.item) }
                        },
                    )
                    // Editing drops any loaded QR payload and the current error. Typing over the
                    // QR label therefore switches decoding back to the typed text.
                    OutlinedTextField(
                        value = connectionCode,
                        onValueChange = {
                            connectionCode = it
                            pendingQrCode = null
                            error = null
                        },
                        label = { Text("Код доступа") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Errors from QR loading, the camera, permission and Save all share this
                    // single slot. Only the most recent message is shown.
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    TextButton(
                        onClick = { qrGalleryLauncher.launch("image/*") },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Загрузить QR из галереи") }
                    // Requests the CAMERA permission first. The picture is only taken from the
                    // permission callback.
                    TextButton(
                        onClick = { qrCameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Сканировать QR камерой") }
                }
                SetupSection {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Общее устройство", modifier = Modifier.weight(1f))
                        Switch(
                            checked = sharedDevice,
                            onCheckedChange = { sharedDevice = it },
                        )
                    }
                }
                // Save is enabled only when the memoized decode succeeded. The click handler
                // decodes again from the current values instead of reusing decodedInput, and sets
                // an error if that returns null.
                val canSave = decodedInput != null
                Button(
                    onClick = {
                        val decoded = ConnectionCodeCodec.decode(
                            effectiveConnectionCode,
                            currentProfile,
                            defaultConnection,
                        )
                        if (decoded == null) {
                            error = "Неверный код доступа"
                        } else {
                            error = null
                            // onSave receives the freshly decoded code together with the switch
                            // state at the moment of the click.
                            onSave(decoded, sharedDevice)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSave,
                ) {
                    Text("Сохранить настройки")
                }
            }
        }
    }
}

/**
 * Wraps content in a full-width surface-coloured card with 20dp rounded corners, 16dp inner
 * padding and 12dp spacing between children.
 */
@Composable
private fun SetupSection(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(20.dp),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        content()
    }
}

private fun Context.createSetupCameraUri(): Uri {
    // mkdirs() has no effect if the directory already exists, and its result is not checked.
    val directory = File(cacheDir, "camera").apply { mkdirs() }
    // The millisecond timestamp gives each capture a distinct name. The file itself is not created
    // here; the camera app writes to it through the URI.
    val file = File(directory, "setup-qr-${System.currentTimeMillis()}.jpg")
    // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
    // authority is declared and its path configuration covers cache/camera.
    return FileProvider.getUriForFile(
        this,
        "$packageName.fileprovider",
        file,
    )
}

/**
 * ACTION_DIAL opens the dialer with the number filled in but places no call, so no call permission
 * is needed.
 */
private fun Context.openDialer(phoneUri: String) {
    // Any exception, such as ActivityNotFoundException when no dialer exists, is swallowed, and
    // the tap then has no visible effect.
    runCatching {
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse(phoneUri)).apply {
            // NEW_TASK allows starting the activity from a Context that may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(dialIntent)
    }
}
