@file:JvmName("MailConnectionConfigKt")

package ru.garvatix.app.data.sync

/**
 * A blank folder falls back to INBOX: " Docs " gives "Docs_ARCHIVE", "" gives "INBOX_ARCHIVE".
 */
internal fun defaultArchiveFolder(folder: String): String {
    val normalized = folder.trim().ifBlank { "INBOX" }
    return "${normalized}_ARCHIVE"
}

/**
 * The most specific non-placeholder level wins, then folder, then routeId.
 */
fun MailRouteConfig.displayTitle(): String {
    val company = companyName.routeLevel()
    val group = groupTitle.routeLevel()
    val topic = topicTitle.routeLevel()
    return when {
        topic.isNotBlank() -> topic
        group.isNotBlank() -> group
        company.isNotBlank() -> company
        folder.isNotBlank() -> folder
        else -> routeId
    }
}

/**
 * The group is shown only when it differs from both topic and company.
 */
fun MailRouteConfig.displayDescription(): String {
    val company = companyName.routeLevel()
    val group = groupTitle.routeLevel()
    val topic = topicTitle.routeLevel()
    return when {
        topic.isNotBlank() && group.isNotBlank() && !group.equals(topic, ignoreCase = true) &&
            !group.equals(company, ignoreCase = true) -> group
        else -> ""
    }
}

/**
 * "Все" and "Группа" count as empty, case-insensitively.
 */
private fun String.routeLevel(): String {
    val trimmed = trim()
    return if (trimmed.isBlank() || trimmed.equals("Все", ignoreCase = true) || trimmed.equals("Группа", ignoreCase = true)) {
        ""
    } else {
        trimmed
    }
}
