/*
 * Tracks archive loading progress and works out whether loading is finished.
 */
package ru.garvatix.app.data.local

data class ArchiveLoadState(
    val enabled: Boolean,
    val loadedCount: Int,
    val totalCount: Int,
    val isHydrating: Boolean,
    val paginationComplete: Boolean? = null
) {
    val isComplete: Boolean
        get() {
            if (!enabled || isHydrating) return false
            // An explicit pagination flag wins; otherwise 40 loaded of 40 counts as complete, and
            // a negative total never does.
            return paginationComplete ?: (totalCount >= 0 && loadedCount >= totalCount)
        }
}
