/*
 * Exposes loadCached's result for UI code, exactly as cachedSnapshot does.
 */
package ru.garvatix.app.ui

import ru.garvatix.app.data.AppSnapshot
import ru.garvatix.app.data.local.LocalAppRepository

internal suspend fun LocalAppRepository.stableSnapshot(): AppSnapshot? = loadCached()
