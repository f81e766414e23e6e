/*
 * Opens ranged, authenticated HTTP connections to the call-recording and attachment endpoints for
 * one ticket and route. Before each request it checks again that API transport is allowed and that
 * the same user is still active. probe and probeAttachment send a one-byte range request through
 * connect, read the total size and return a RecordingAccess whose factory builds
 * RecordingDataSource readers; those readers call connect again for later ranges. connect reads
 * the stored mobile session, forces a route sync when the session is missing or about to expire,
 * and retries once after a 401. The top-level helpers build a fallback recording list and pin
 * every URL to the default API host.
 */
package ru.garvatix.app.data.sync

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.garvatix.app.data.local.AppDatabase
import ru.garvatix.app.data.local.ConnectionSettingsStore
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.ProfileSettingsStore
import ru.garvatix.app.data.local.TransportModeStore
import ru.garvatix.app.model.CallRecording
import ru.garvatix.app.model.TicketSummary

class CallRecordingClient(
    context: Context,
    private val ticketId: String,
    private val routeId: String,
) {
    /**
     * The application context is kept rather than the caller's, so the client does not hold on to
     * an activity.
     */
    private val context = context.applicationContext
    /**
     * The user is captured once here; checkAccess and connect reject work as soon as the stored
     * profile or session belongs to anyone else.
     */
    private val userId = ProfileSettingsStore(context).load()?.userId

    fun probe(recording: CallRecording, request: RecordingRequest = RecordingRequest()): RecordingAccess? =
        probePath(recording.downloadPath, request, attachment = false)

    fun probeAttachment(path: String, request: RecordingRequest = RecordingRequest()): RecordingAccess? {
        // Checks the path against the default base before any network work, so a malformed path
        // fails fast with IllegalArgumentException.
        validatedAttachmentUrl(MobileApiSessionStore.DEFAULT_API_BASE, path)
        return probePath(path, request, attachment = true)
    }

    /** Повторяет auth/session/user gate пробы и читает только сервисный header. */
    fun attachmentMimeType(path: String, request: RecordingRequest = RecordingRequest()): String? {
        validatedAttachmentUrl(MobileApiSessionStore.DEFAULT_API_BASE, path)
        val connection = connect(path, 0, 0L, request, attachment = true)
        try {
            // Any status other than 200 or 206 yields null here, whereas probePath throws for such
            // statuses.
            if (connection.responseCode !in listOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL)) {
                return null
            }
            // For example, "audio/mpeg; charset=x" becomes "audio/mpeg", and an empty or blank
            // type becomes null.
            return connection.contentType?.substringBefore(';')?.trim()?.ifBlank { null }
        } finally {
            connection.disconnect()
        }
    }

    private fun probePath(path: String, request: RecordingRequest, attachment: Boolean): RecordingAccess? {
        val connection = connect(path, 0, 0L, request, attachment)
        try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_NOT_FOUND -> return null
                HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> {
                    // With "bytes 0-0/5000" the text after the last slash gives 5000. With "*" or
                    // a missing header it falls back to Content-Length on 200, or to -1 on 206.
                    val contentLength = connection.getHeaderField("Content-Range")
                        ?.substringAfterLast('/')
                        ?.toLongOrNull()
                        ?: if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            connection.contentLengthLong
                        } else {
                            -1L
                        }
                    // Пробное чтение первого байта подтверждает, что поток записи открывается.
                    connection.inputStream.use { it.read() }
                    // The factory captures this client, so every data source it builds goes back
                    // through connect with its own session and user checks.
                    return RecordingAccess(contentLength) {
                        RecordingDataSource(this, path, contentLength, attachment)
                    }
                }
                else -> throw IOException("Не удалось загрузить запись (${connection.responseCode})")
            }
        } finally {
            // The probe connection is always closed; readers open new ones.
            connection.disconnect()
        }
    }

    internal fun connect(
        path: String,
        start: Long,
        end: Long? = null,
        request: RecordingRequest,
        attachment: Boolean = false,
    ): HttpURLConnection {
        // The loop allows at most two attempts: the first may end in a refresh after a 401, and
        // the second returns whatever status the server gave.
        for (attempt in 0..1) {
            if (request.cancelled) throw IOException("Recording cancelled")
            // error() in checkAccess throws IllegalStateException, not IOException, so callers
            // that catch only IOException will not catch it.
            checkAccess()
            var session = MobileApiSessionStore(context).load()
            // A missing expiry counts as 0, so such a session is always refreshed. Otherwise a
            // refresh starts when less than 30 seconds remain.
            if (session == null || (session.expiresAtEpochMillis ?: 0L) <= System.currentTimeMillis() + 30_000) {
                refreshSession()
                session = MobileApiSessionStore(context).load()
            }
            // Checked again because the refresh runs a full sync, during which the transport mode
            // or the profile may have changed.
            checkAccess()
            val activeSession = session?.takeIf { it.userId == userId }
                ?: throw IOException("Нет рабочей сессии")
            val url = if (attachment) {
                validatedAttachmentUrl(activeSession.apiBase, path)
            } else {
                validatedRecordingUrl(activeSession.apiBase, ticketId, path)
            }
            val connection = (url.openConnection() as HttpURLConnection).apply {
                // Redirects come back to the caller as a status instead of being followed, so the
                // request and its token stay on the validated URL.
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", "EADS-Android/2.0.38")
                setRequestProperty("X-EADS-Client-Version", "2.0.38")
                setRequestProperty("Authorization", "Bearer ${activeSession.token}")
                setRequestProperty("X-EADS-Mobile-Session", activeSession.token)
                // Probes pass start 0 and end 0, which gives "bytes=0-0", a single byte. A null
                // end gives an open range such as "bytes=0-".
                setRequestProperty("Range", "bytes=$start-${end ?: ""}")
                // Asks for no compression, so range offsets and lengths refer to the raw bytes of
                // the file.
                setRequestProperty("Accept-Encoding", "identity")
            }
            // The connection is registered with the request before the blocking responseCode call.
            request.attach(connection)
            val status = try {
                connection.responseCode
            } catch (error: Exception) {
                connection.disconnect()
                // The original exception is replaced by a generic message, and the cause is not
                // kept.
                throw IOException("Не удалось подключиться к записи")
            }
            // A 401 on the first attempt drops this connection, refreshes the session and loops
            // again. A 401 on the second attempt is returned to the caller.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED && attempt == 0) {
                connection.disconnect()
                if (request.cancelled) throw IOException("Recording cancelled")
                refreshSession()
                continue
            }
            return connection
        }
        throw IOException("Сессия истекла. Повторите загрузку")
    }

    private fun checkAccess() {
        if (!TransportModeStore(context).load().allowsApi) {
            error("Записи доступны через основной канал")
        }
        val current = userId ?: error("Пользователь изменился")
        // A profile switch after construction makes every later request fail.
        if (ProfileSettingsStore(context).load()?.userId != current) {
            error("Пользователь изменился")
        }
    }

    /**
     * Обновляет мобильную сессию принудительной синхронизацией маршрута заявки.
     */
    private fun refreshSession() {
        checkAccess()
        val profile = ProfileSettingsStore(context).load() ?: throw IOException("Нет рабочего профиля")
        val dao = AppDatabase.getInstance(context).appDao()
        // The sync is limited to this route and forces a session refresh. Its isActive check
        // repeats the transport and user checks, so the sync can stop once either changes.
        val coordinator = SyncCoordinator(
            dao = dao,
            dataSource = MobileApiSyncDataSource(
                context = context,
                dao = dao,
                connection = ConnectionSettingsStore(context).load(),
                currentProfile = profile,
                prioritizedRouteIds = setOf(routeId),
                routeFilterId = routeId,
                false,
                isActive = {
                    if (TransportModeStore(context).load().allowsApi) {
                        ProfileSettingsStore(context).load()?.userId == userId
                    } else false
                },
                forceSessionRefresh = true,
            ),
        )
        coordinator.syncIfNeeded(force = true)
    }
}

/**
 * The threads are daemons, so pending cleanup tasks do not keep the process alive.
 */
val recordingCleanup: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "recording-cleanup").apply { isDaemon = true }
}

fun recordingCandidates(ticket: TicketSummary): List<CallRecording> {
    // Recordings supplied by the server always take precedence. Only numeric ticket IDs get a
    // synthesized entry.
    if (ticket.callRecordings.isNotEmpty()) return ticket.callRecordings
    if ("[0-9]+".toRegex().matches(ticket.id).not()) return emptyList()
    val parts = ticket.createdAt.take(10).split('.')
    // A "DD.MM.YYYY" prefix is reordered to "YYYY-MM-DD", while any other prefix is used as it is
    // and must already match the ISO pattern.
    val date = if (parts.size == 3) "${parts[2]}-${parts[1]}-${parts[0]}" else ticket.createdAt.take(10)
    // Zero-padded ISO dates sort correctly as strings, so the cutoff is checked by plain string
    // comparison.
    if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) || date < "2026-07-13") return emptyList()
    return listOf(
        CallRecording(
            id = "call-recording:${ticket.id}:0",
            name = "Запись звонка с заявителем",
            contentType = "audio/wav",
            downloadPath = "/mobile/call-recordings/${ticket.id}/0",
        ),
    )
}

fun validatedRecordingUrl(apiBase: String, ticketId: String, path: String): URL {
    require(ticketId.matches("[0-9]+".toRegex()))
    // ticketId is digits only, so putting it into the regex adds no metacharacters, and the path
    // must name exactly this ticket.
    require(path.matches(Regex("/mobile/call-recordings/$ticketId/[0-9]+")))
    val base = URI(apiBase)
    val expectedOrigin = URI(MobileApiSessionStore.DEFAULT_API_BASE)
    require(
        base.scheme == "https" &&
            base.host == expectedOrigin.host &&
            base.port == expectedOrigin.port,
    )
    // The base is restricted to scheme, host, port and path, so resolving cannot carry
    // credentials, a query or a fragment into the result.
    require(base.rawUserInfo == null && base.rawQuery == null && base.rawFragment == null)
    return base.resolve(path).toURL()
}

fun validatedAttachmentUrl(apiBase: String, path: String): URL {
    val base = URI(apiBase)
    val expectedOrigin = URI(MobileApiSessionStore.DEFAULT_API_BASE)
    require(
        base.scheme == "https" &&
            base.host == expectedOrigin.host &&
            base.port == expectedOrigin.port,
    )
    // An absolute URL passed as the path resolves to itself, so the origin is checked again on the
    // resolved result.
    val resolved = base.resolve(path)
    require(
        resolved.scheme == base.scheme &&
            resolved.host == base.host &&
            resolved.port == base.port,
    )
    require(resolved.rawUserInfo == null && resolved.rawQuery == null && resolved.rawFragment == null)
    // Only paths of the form /mobile/files/<digits>/<digits> are accepted. The raw path is
    // matched, so encoded characters are not accepted either.
    require(resolved.rawPath.matches(Regex("/mobile/files/[0-9]+/[0-9]+")))
    return resolved.toURL()
}
