/*
 * Sends a shift handoff from the current profile's full name to nextName through a one-off sender.
 */
package ru.garvatix.app.ui

import ru.garvatix.app.data.local.AppVersionNoticeStore
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.data.sync.TicketActionSender

private fun handOffShift(
    connectionSettingsStore: ConnectionSettingsStore,
    currentProfile: ProfileSettings,
    transportModeStore: TransportModeStore,
    appVersionNoticeStore: AppVersionNoticeStore,
    nextName: String
) {
    // Connection and transport settings are loaded at call time, so values saved since the last
    // handoff are used.
    TicketActionSender(
        connectionSettingsStore.load(),
        currentProfile,
        transportModeStore.load(),
        appVersionNoticeStore
    ).sendShiftHandoff(currentProfile.fullName, nextName)
}
