/*
 * Carries one sync commit: API base, generation number, checkpoints to store, and two no-argument
 * callbacks.
 */
package ru.garvatix.app.data.sync

import ru.garvatix.app.data.local.MobileSyncCheckpointEntity

data class MobileSyncCommit(
    val apiBase: String,
    val generation: Long,
    val checkpoints: List<MobileSyncCheckpointEntity>,
    val checkActive: () -> Unit,
    val afterCommit: () -> Unit,
)
