@file:JvmName("CallRecordingJsonKt")

package ru.garvatix.app.data.local

import java.net.URI

fun normalizeCallRecordingPath(ticketId: String, source: String): String? {
    if (!Regex("[0-9]+").matches(ticketId)) return null
    val uri = runCatching { URI(source.trim()) }.getOrNull() ?: return null
    if (uri.scheme != null && uri.scheme != "https") return null
    val path = uri.rawPath ?: return null
    return path.takeIf {
        Regex(
            "/mobile/call-recordings/${Regex.escape(ticketId)}/[0-9]+",
        ).matches(it)
    }
}
