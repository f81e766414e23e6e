/*
 * Checkpoint predicate that returns true when a checkpoint's routeId is missing from the allowed
 * route set given at construction.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.data.local.MobileSyncCheckpointEntity

private class CheckpointRouteNotAllowed(private val allowedRoutes: Set<String>) : (MobileSyncCheckpointEntity) -> Boolean {
    override fun invoke(checkpoint: MobileSyncCheckpointEntity): Boolean = checkpoint.routeId !in allowedRoutes
}
