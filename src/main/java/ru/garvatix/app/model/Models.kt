package ru.garvatix.app.model

fun TicketEvent.hasAudioAttachment(): Boolean = isAudioAttachment(
    mimeType = attachmentMimeType,
    name = attachmentName,
    path = attachmentPath,
)

internal fun isAudioAttachment(
    mimeType: String?,
    name: String?,
    path: String?,
): Boolean {
    val normalizedMime = mimeType.orEmpty()
    // A null mime type becomes empty and falls through to the extension checks.
    if (normalizedMime.startsWith("audio/", ignoreCase = true)) return true
    // Either the name or the path may carry an audio extension (query and fragment stripped)
    return listOf(name, path).any { value ->
        val extension = value.orEmpty()
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.')
            .lowercase()
        // "Clip.MP3?v=2" yields "mp3". A value without a dot is kept whole, so plain "ogg" also
        // matches.
        extension in setOf("mp3", "m4a", "wav", "ogg", "oga", "opus", "aac", "flac", "amr")
    }
}
