/*
 * When invoked, decodes the connection code against the current profile and a base mail connection
 * config. It then either writes an error message into connectionError or passes the decoded result
 * and the current shared-device flag to onSave.
 */
package ru.garvatix.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.sync.ConnectionCodeCodec
import ru.garvatix.app.data.sync.DecodedConnectionCode
import ru.garvatix.app.data.sync.MailConnectionConfig

private class ConnectionCodeAction(
    private val effectiveConnectionCode: String,
    private val currentProfile: ProfileSettings?,
    private val defaultConnection: MailConnectionConfig?,
    private val onSave: (DecodedConnectionCode, Boolean) -> Unit,
    private val connectionError: MutableState<String?>,
    private val isSharedDevice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val decoded = ConnectionCodeCodec.decode(
            effectiveConnectionCode,
            currentProfile,
            defaultConnection ?: MailConnectionConfig.buildConfigDefault(),
        )
        // A null result means the code could not be decoded; in that case onSave is not called and
        // only the error state changes.
        if (decoded == null) {
            connectionError.value = "Не удалось распознать код подключения"
        } else {
            onSave(decoded, isSharedDevice.value)
        }
    }
}
