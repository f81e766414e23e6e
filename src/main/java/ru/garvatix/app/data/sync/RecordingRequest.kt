package ru.garvatix.app.data.sync

import java.net.HttpURLConnection

/**
 * Lets the UI cut off a probe or download: cancel() disconnects the connection in use, and every
 * later connect sees cancelled.
 */
class RecordingRequest {
    @Volatile
    var cancelled = false
        private set

    @Volatile
    private var connection: HttpURLConnection? = null

    fun attach(connection: HttpURLConnection) {
        this.connection = connection
        if (cancelled) connection.disconnect()
    }

    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }
}
