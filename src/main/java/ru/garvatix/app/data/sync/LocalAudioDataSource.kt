/*
 * Exposes a local file to media playback as a MediaDataSource by reading from one read-only
 * handle; every call is synchronized because readAt moves the shared file pointer before reading.
 */
package ru.garvatix.app.data.sync

import android.media.MediaDataSource
import java.io.File
import java.io.RandomAccessFile

internal class LocalAudioDataSource(file: File) : MediaDataSource() {
    private val source = RandomAccessFile(file, "r")

    @Synchronized
    override fun getSize(): Long = source.length()

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        source.seek(position)
        return source.read(buffer, offset, size)
    }

    @Synchronized
    override fun close() {
        source.close()
    }
}
