package ru.garvatix.app.data.sync

import android.media.MediaDataSource
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Reads a recording from the API in byte ranges for MediaPlayer. A read that continues where the
 * last one stopped goes on with the open stream; any other position opens a new ranged request.
 */
internal class RecordingDataSource(
    private val client: CallRecordingClient,
    private val path: String,
    private val contentLength: Long,
    private val attachment: Boolean,
) : MediaDataSource() {
    private val request = RecordingRequest()
    private var connection: HttpURLConnection? = null
    private var stream: InputStream? = null
    private var streamPosition = -1L

    @Synchronized
    override fun getSize(): Long = contentLength

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (size == 0) return 0
        if (contentLength in 0..position) return -1
        if (stream == null || position != streamPosition) open(position)
        val read = checkNotNull(stream).read(buffer, offset, size)
        if (read > 0) streamPosition += read
        return read
    }

    private fun open(position: Long) {
        closeStream()
        val opened = client.connect(path, position, null, request, attachment)
        // A server that ignores Range answers 200 with the whole file, which only fits a read from 0.
        val status = opened.responseCode
        if (status != HttpURLConnection.HTTP_PARTIAL && !(status == HttpURLConnection.HTTP_OK && position == 0L)) {
            opened.disconnect()
            throw IOException("Не удалось загрузить запись ($status)")
        }
        connection = opened
        stream = opened.inputStream
        streamPosition = position
    }

    private fun closeStream() {
        runCatching { stream?.close() }
        connection?.disconnect()
        stream = null
        connection = null
    }

    @Synchronized
    override fun close() {
        request.cancel()
        closeStream()
    }
}
