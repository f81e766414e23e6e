/*
 * Function object that loads the archive page for the route of the current group-tickets screen.
 */
package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

internal class ArchivePageLoader(
    private val repository: LocalAppRepository,
    private val screenState: ScreenState
) : () -> AppSnapshot {
    override fun invoke(): AppSnapshot {
        // The cast throws unless screenState is GroupTickets.
        return repository.loadArchivePage((screenState as ScreenState.GroupTickets).route.id)
    }
}
