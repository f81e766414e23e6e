/*
 * Draws the phone-type settings row: a title and a description that depends on the shared-device
 * state on the left, and a switch on the right. The description and the switch both read the same
 * MutableState, so any write to it recomposes both together.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class PhoneTypeRowContent(
    private val isSharedDevice: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the text column all the width the switch does not use, so a long
            // description wraps instead of pushing the switch out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Тип телефона", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (isSharedDevice.value) {
                        "Служебный телефон. Пересменка доступна."
                    } else {
                        "Личный телефон. Пересменка скрыта."
                    },
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = isSharedDevice.value,
                onCheckedChange = remember(isSharedDevice) { SharedDeviceSwitchHandler(isSharedDevice) },
            )
        }
    }
}
