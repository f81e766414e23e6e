/*
 * Gives UI code the repository's cached snapshot, or null, through loadCached.
 */
package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

internal suspend fun LocalAppRepository.cachedSnapshot(): AppSnapshot? = loadCached()
