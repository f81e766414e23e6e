package ru.garvatix.app.data.sync

import android.content.Context
import android.media.MediaDataSource
import java.io.File

/**
 * A recording that can be played: its size in bytes (-1 when unknown) and a factory for a fresh
 * MediaDataSource over it.
 */
class RecordingAccess(
    val contentLength: Long,
    private val factory: () -> MediaDataSource,
) {
    fun dataSource(): MediaDataSource = factory()

    companion object {
        /** An audio file already on the device; null when it is missing or empty. */
        fun local(context: Context, path: String): RecordingAccess? {
            val file = File(path).takeIf { it.isAbsolute } ?: File(context.filesDir, path)
            if (!file.isFile || file.length() <= 0L) return null
            return RecordingAccess(file.length()) { LocalAudioDataSource(file) }
        }
    }
}
