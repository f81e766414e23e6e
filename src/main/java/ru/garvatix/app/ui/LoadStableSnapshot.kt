/*
 * Returns the repository's cached snapshot, or null when loadCached yields none.
 */
package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

private fun loadStableSnapshot(repository: LocalAppRepository): AppSnapshot? = repository.loadCached()
