/*
 * Places the groups screen card content inside a full-width Material card with the theme's surface
 * colour, packaged as a composable function object for a lazy list item. Every constructor value
 * is handed unchanged to GroupsScreenCardContent; the class keeps no state of its own.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ru.garvatix.app.data.local.ShiftHandoff
import ru.garvatix.app.data.sync.SyncStatus
import ru.garvatix.app.model.AppUser
import ru.garvatix.app.network.NetworkAvailability

/**
 * showShiftDialog is passed as the MutableState object itself, so any change made through it is
 * seen by whoever created it.
 */
internal class GroupsScreenCardItem(
    private val onNotificationsClick: () -> Unit,
    private val currentUser: AppUser?,
    private val isSharedDevice: Boolean,
    private val isDutyChanging: Boolean,
    private val isOnDuty: Boolean,
    private val syncStatus: SyncStatus,
    private val networkAvailability: NetworkAvailability,
    private val lastShiftHandoff: ShiftHandoff?,
    private val unreadNotificationCount: Int,
    private val showShiftDialog: MutableState<Boolean>,
    private val onDutyChanged: (Boolean) -> Unit,
    private val isRefreshing: Boolean,
    private val onRefresh: () -> Unit,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Only the container colour is overridden; other card colours keep their defaults.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            // The LazyItemScope receiver is unused; the content is laid out in the card's column
            // scope.
            GroupsScreenCardContent(
                onNotificationsClick = onNotificationsClick,
                currentUser = currentUser,
                isSharedDevice = isSharedDevice,
                isDutyChanging = isDutyChanging,
                isOnDuty = isOnDuty,
                syncStatus = syncStatus,
                networkAvailability = networkAvailability,
                lastShiftHandoff = lastShiftHandoff,
                unreadNotificationCount = unreadNotificationCount,
                showShiftDialog = showShiftDialog,
                onDutyChanged = onDutyChanged,
                isRefreshing = isRefreshing,
                onRefresh = onRefresh,
            )
        }
    }
}
