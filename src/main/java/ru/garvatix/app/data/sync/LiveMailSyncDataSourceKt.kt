@file:JvmName("LiveMailSyncDataSourceKt")

package ru.garvatix.app.data.sync

private fun buildRouteId(
    chatId: String?,
    topicId: String?,
    folder: String,
): String {
    val safeChat = chatId?.trim().orEmpty()
    val safeTopic = topicId?.trim().orEmpty()
    // Chat " 100 " with topic "7" gives "100_7". A blank chat gives "legacy:" plus folder,
    // ignoring topic.
    return when {
        safeChat.isNotBlank() && safeTopic.isNotBlank() -> "${safeChat}_$safeTopic"
        safeChat.isNotBlank() -> safeChat
        else -> "legacy:$folder"
    }
}

/**
 * Collapses whitespace runs and lowercases, so "  A\tB " becomes "a b".
 */
private fun normalizeDedupKey(value: String): String =
    value
        .trim()
        .replace(Regex("\\s+"), " ")
        .lowercase()
