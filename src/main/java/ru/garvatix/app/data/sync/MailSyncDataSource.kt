/*
 * Contract for fetching one sync snapshot, which may fail on I/O or JSON.
 */
package ru.garvatix.app.data.sync

import java.io.IOException
import org.json.JSONException

interface MailSyncDataSource {
    @Throws(IOException::class, JSONException::class)
    fun pullSnapshot(): SyncResult
}
