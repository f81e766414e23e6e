/*
 * Shows the non-owner message as a muted small title, but only when the viewer has none of the
 * listed ticket actions.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NonOwnerMessageItem(
    canTake: Boolean,
    canArrive: Boolean,
    canComment: Boolean,
    canTransferUk: Boolean,
    canTransferRso: Boolean,
    canDone: Boolean,
    nonOwnerMessage: String?,
) {
    // One true flag is enough to hide the message. For example, canComment true with the other
    // five false draws nothing.
    val hasAnyOwnerAction = canTake ||
        canArrive ||
        canComment ||
        canTransferUk ||
        canTransferRso ||
        canDone
    // A null message also draws nothing, even when every flag is false.
    if (!hasAnyOwnerAction && nonOwnerMessage != null) {
        Text(
            text = nonOwnerMessage,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall
        )
    }
}
