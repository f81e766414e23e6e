/*
 * Shows the action buttons of the ticket details screen: up to two transfer buttons in one row and
 * a done button in a second row. The constructor takes the visibility flags, the shared coroutine
 * scope, the snackbar host, two mutable states and the `onAction` callback, and `Content` turns
 * them into buttons. Each button's click handler is built from these same shared objects, so every
 * action uses one scope, one snackbar and one `isSending` state. `canSubmit` only enables or
 * disables buttons and never hides them.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.Result
import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

import ru.garvatix.app.data.sync.TicketActionType
import ru.garvatix.app.data.sync.TicketAttachment

/**
 * Action buttons section of the ticket details screen.
 */
class TicketDetailsActions(
    private val canTransferUk: Boolean,
    private val canTransferRso: Boolean,
    private val canDone: Boolean,
    private val canSubmit: Boolean,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val localTransferAction: MutableState<TicketActionType?>,
    private val isSending: MutableState<Boolean>,
    private val onAction: suspend (TicketActionType, String, TicketAttachment?) -> Result<Unit>
) {
    @Composable
    fun Content() {
        // Returns before emitting anything, not even an empty Column, when no action is allowed.
        // For example, with all three flags false but `canSubmit` true, the screen gets no
        // section.
        if (!canTransferUk && !canTransferRso && !canDone) return

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each transfer button has weight 1f. With both flags true they split the row width
            // equally; with only one set, that button fills the whole row.
            if (canTransferUk || canTransferRso) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (canTransferUk) {
                        // A new handler object is created on every recomposition from the current
                        // scope, snackbar and states. It also gets `localTransferAction`, which
                        // only the transfer handlers receive.
                        OutlinedButton(
                            onClick = TransferUkAction(
                                coroutineScope = coroutineScope,
                                snackbarHostState = snackbarHostState,
                                localTransferAction = localTransferAction,
                                isSending = isSending,
                                onAction = onAction
                            ),
                            modifier = Modifier.weight(1f),
                            enabled = canSubmit
                        ) {
                            TransferUkLabel()
                        }
                    }
                    if (canTransferRso) {
                        OutlinedButton(
                            onClick = TransferRsoAction(
                                coroutineScope = coroutineScope,
                                snackbarHostState = snackbarHostState,
                                localTransferAction = localTransferAction,
                                isSending = isSending,
                                onAction = onAction
                            ),
                            modifier = Modifier.weight(1f),
                            enabled = canSubmit
                        ) {
                            TransferRsoLabel()
                        }
                    }
                }
            }

            // The done button sits in its own start-aligned row with no weight, so it keeps its
            // natural width instead of stretching like the transfer buttons.
            if (canDone) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Unlike the transfer handlers, `SubmitAction` is not given
                    // `localTransferAction`. It still shares `isSending`, the snackbar and
                    // `onAction` with them.
                    Button(
                        onClick = SubmitAction(
                            coroutineScope = coroutineScope,
                            snackbarHostState = snackbarHostState,
                            isSending = isSending,
                            onAction = onAction
                        ),
                        enabled = canSubmit
                    ) {
                        SubmitLabel()
                    }
                }
            }
        }
    }
}
