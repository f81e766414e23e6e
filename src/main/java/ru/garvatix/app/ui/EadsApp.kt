package ru.garvatix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.notifications.NotificationTargetStore
import ru.garvatix.app.ui.screens.RequiredUpdateScreen

// The top-level app composable: checks the app version notice and shows either
// the required-update screen or the main content.
@Composable
fun EadsApp() {
    val context = LocalContext.current
    val versionNoticeStore = remember(context) { AppVersionNoticeStore(context) }
    // The flow is remembered so recomposition doesn't resubscribe on every pass.
    val policyFlow = remember(versionNoticeStore) { versionNoticeStore.observe() }
    // Seeding with the stored notice lets the first frame show the right screen instead of briefly
    // showing the main content.
    val notice by policyFlow.collectAsState(initial = versionNoticeStore.load())
    val requiredVersion = notice?.let { versionNoticeStore.requiredVersion() }

    if (requiredVersion != null) {
        // Swallow back presses while an update is required.
        BackHandler {}
        // Keyed on the version, so notification targets are cleared once per required version, not
        // on every recomposition.
        LaunchedEffect(requiredVersion) {
            NotificationTargetStore(context).clear()
        }
        RequiredUpdateScreen(
            requiredVersion = requiredVersion
        )
    } else {
        EadsAppContent()
    }
}
