/*
 * Talks to the mobile HTTP API over HttpURLConnection. bootstrap trades a connection code for a
 * session, profile and mail route settings. sync, actions, photo batches and downloads then reuse
 * that session's base URL and auth headers. Every request is opened by openConnection. JSON calls
 * go through performJsonRequest and uploads through performMultipartRequest. Failures inside a
 * request are rethrown as MobileApiException, whose flags tell callers whether an IMAP or
 * mail-action fallback is allowed, and sync responses also report their transfer sizes to
 * onSyncTransfer.
 */
package ru.garvatix.app.data.sync

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.data.local.ProfileSettings
import ru.garvatix.app.model.UserRole

/**
 * Rebuilds the route list from the server's route array. Each entry keeps the credentials and
 * folders of the existing route with the same id and takes its company, group and topic titles
 * from the JSON.
 */
fun JSONArray.mergeRouteMetadata(connection: MailConnectionConfig): MailConnectionConfig {
    // If the existing config repeats a routeId, associateBy keeps the last route with that id.
    val previousRoutes = connection.routes.associateBy { it.routeId }
    val routes = (0 until length()).map { index ->
        val route = getJSONObject(index)
        // getString throws JSONException when "rid" is absent. This runs after the request has
        // finished, so the error escapes bootstrap unwrapped.
        val routeId = route.getString("rid")
        // A route the device has not seen before starts with empty credentials and folder; only
        // its titles get filled in.
        val previous = previousRoutes[routeId] ?: MailRouteConfig(
            routeId = routeId,
            companyName = "",
            groupTitle = "",
            topicTitle = "",
            username = "",
            password = "",
            folder = ""
        )
        // optString yields an empty string for a missing key, so a title the server omits is
        // cleared rather than kept.
        previous.copy(
            companyName = route.optString("cn"),
            groupTitle = route.optString("gt"),
            topicTitle = route.optString("tt")
        )
    }
    // Routes missing from the JSON array are dropped, and the result follows the array's order.
    return connection.copy(routes = routes)
}

/**
 * onSyncTransfer is invoked synchronously, on the calling thread, for each 2xx /mobile/sync
 * response that parses as JSON.
 */
class MobileApiClient(
    private val onSyncTransfer: (SyncTransferMetrics) -> Unit = {}
) {
    // Works without a session, so no auth headers are sent. The session fields the server leaves
    // blank get fixed defaults.
    fun bootstrap(connectionCode: String, fallbackConnection: MailConnectionConfig): MobileApiBootstrapResult {
        val url = URL("${MobileApiSessionStore.DEFAULT_API_BASE.trimEnd(*charArrayOf())}/mobile/session/bootstrap")
        // The same code is sent under two keys, so a server reading either name finds it.
        val payload = JSONObject()
            .put("connection_code", connectionCode)
            .put("code", connectionCode)
        val json = performJsonRequest(
            url = url,
            method = "POST",
            session = null,
            body = payload
        )
        // A missing session or token throws with IMAP fallback allowed but mail-action fallback
        // not allowed.
        val sessionJson = json.optJSONObject("session")
            ?: throw MobileApiException("Сервер не вернул mobile session", true, false)
        val token = sessionJson.optString("token").takeIf { it.isNotBlank() }
            ?: throw MobileApiException("Сервер не вернул token mobile session", true, false)
        // expires_at_epoch_millis of zero, negative or absent becomes null. Blank header names
        // fall back to Authorization, Bearer and X-EADS-Mobile-Session.
        val session = MobileApiSession(
            token = token,
            apiBase = json.optString("api_base").ifBlank { MobileApiSessionStore.DEFAULT_API_BASE },
            authorizationHeader = sessionJson.optString("authorization_header").ifBlank { "Authorization" },
            authorizationScheme = sessionJson.optString("authorization_scheme").ifBlank { "Bearer" },
            headerFallback = sessionJson.optString("header_fallback").ifBlank { "X-EADS-Mobile-Session" },
            readonly = sessionJson.optBoolean("readonly", false),
            expiresAtEpochMillis = sessionJson.optLong("expires_at_epoch_millis").takeIf { it > 0L }
        )
        val profile = json.optJSONObject("profile")?.toProfileSettings()
        // fallback_imap wins over routes even when it yields the unchanged input connection. If
        // neither key is present, the result is null rather than the passed-in fallback.
        val resolvedConnection = json.optJSONObject("fallback_imap")?.let { fallbackJson ->
            fallbackJson.toFallbackConnection(fallbackConnection)
        } ?: json.optJSONArray("routes")?.let { routes ->
            routes.mergeRouteMetadata(fallbackConnection)
        }
        // A blank version string is reported as null.
        val latestAppVersion = json.optJSONObject("app_policy")
            ?.optString("android_version")
            ?.takeIf { it.isNotBlank() }
        return MobileApiBootstrapResult(
            session = session,
            profile = profile,
            fallbackConnection = resolvedConnection,
            androidVersion = latestAppVersion
        )
    }

    // Builds the query string for one route and returns the raw sync JSON. Transfer metrics are
    // emitted inside performJsonRequest.
    fun sync(
        session: MobileApiSession,
        routeId: String,
        includeArchive: Boolean,
        archiveCursor: String?,
        archiveLimit: Int,
        cursor: String? = null,
        syncScope: String? = null,
        syncState: String? = null,
        archiveOnly: Boolean = false,
        protocol: String? = ""
    ): JSONObject {
        val query = buildList {
            add("route_id=${routeId.urlEncode()}")
            add("include_archive=${if (includeArchive) "true" else "false"}")
            // Any non-null protocol is sent, including the empty default; only an explicit null
            // omits the parameter.
            protocol?.let {
                add("sync_protocol=${it.urlEncode()}")
            }
            // The delta position is sent only as a full triple. For example, a cursor with a null
            // syncState sends none of the three, and archiveOnly suppresses them all.
            if (!archiveOnly && cursor != null && syncScope != null && syncState != null) {
                add("cursor=${cursor.urlEncode()}")
                add("sync_scope=${syncScope.urlEncode()}")
                add("sync_state=${syncState.urlEncode()}")
            }
            if (archiveOnly) add("archive_only=true")
            // archive_limit and archive_cursor are only meaningful with includeArchive. A blank
            // cursor is left out so the archive starts from its beginning.
            if (includeArchive) {
                add("archive_limit=$archiveLimit")
                if (!archiveCursor.isNullOrBlank()) {
                    add("archive_cursor=${archiveCursor.urlEncode()}")
                }
            }
        }.joinToString(separator = "&")
        return performJsonRequest(
            url = URL("${session.apiBase.trimEnd(*charArrayOf())}/mobile/sync?$query"),
            method = "GET",
            session = session,
            body = null
        )
    }

    // Without an attachment the fields go as a JSON object. With one they go as multipart form
    // fields beside the in-memory bytes.
    fun performAction(
        session: MobileApiSession,
        fields: Map<String, String>,
        attachment: TicketAttachment?
    ): JSONObject {
        if (attachment == null) {
            val payload = JSONObject()
            fields.forEach { (key, value) -> payload.put(key, value) }
            return performJsonRequest(
                url = URL("${session.apiBase.trimEnd(*charArrayOf())}/mobile/actions"),
                method = "POST",
                session = session,
                body = payload
            )
        }
        // size is taken from the byte array, so it always matches what write emits.
        return performMultipartRequest(
            url = URL("${session.apiBase.trimEnd(*charArrayOf())}/mobile/actions"),
            session = session,
            fields = fields,
            attachments = listOf(
                MultipartAttachment(
                    fileName = attachment.fileName,
                    mimeType = attachment.mimeType,
                    size = attachment.bytes.size.toLong(),
                    write = { output -> output.write(attachment.bytes) }
                )
            )
        )
    }

    // Uploads several saved photos in one multipart request, each under the form name "photo".
    fun performPhotoBatch(
        session: MobileApiSession,
        fields: Map<String, String>,
        files: List<PhotoBatchFile>
    ): JSONObject {
        // The require checks here and below run before any connection opens. They throw
        // IllegalArgumentException, not MobileApiException.
        require(files.isNotEmpty()) { "Выберите фото" }
        return performMultipartRequest(
            url = URL("${session.apiBase.trimEnd(*charArrayOf())}/mobile/actions"),
            session = session,
            fields = fields,
            attachments = files.map { photo ->
                val source = File(photo.localPath)
                // length() is read now but the file is streamed later. A file that changes size in
                // between breaks the fixed Content-Length.
                require(source.isFile && source.length() > 0L) { "Сохранённое фото недоступно" }
                MultipartAttachment(
                    fileName = photo.fileName,
                    mimeType = photo.mimeType,
                    size = source.length(),
                    write = { output -> source.inputStream().use { input -> input.copyTo(output) } }
                )
            },
            fieldName = "photo"
        )
    }

    // Streams the response into targetFile, overwriting it, and sends the session's auth headers
    // to downloadUrl.
    fun downloadAttachment(session: MobileApiSession, downloadUrl: String, targetFile: File): File {
        val connection = openConnection(URL(downloadUrl), "GET", session)
        return try {
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                // No body is passed, so parseError reads the error stream itself.
                throw parseError(connection, statusCode)
            }
            // mkdirs creates missing directories; its result is ignored and a failure surfaces
            // when the file is opened.
            targetFile.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                targetFile.outputStream().use { output -> input.copyTo(output) }
            }
            targetFile
        } catch (error: MobileApiException) {
            // Rethrown as is so the status code and fallback flags from parseError survive the
            // generic handler below.
            throw error
        } catch (error: Exception) {
            // Any other failure, such as a timeout or a disk error, allows IMAP fallback but not
            // mail-action fallback.
            throw MobileApiException(
                error.message ?: "Не удалось скачать вложение через API",
                true,
                false
            )
        } finally {
            connection.disconnect()
        }
    }

    // Writes a multipart/form-data body with a precomputed exact length so it can stream without
    // buffering. Attachment bodies are produced by their write lambdas.
    private fun performMultipartRequest(
        url: URL,
        session: MobileApiSession,
        fields: Map<String, String>,
        attachments: List<MultipartAttachment>,
        fieldName: String = "attachment"
    ): JSONObject {
        // A random UUID makes a boundary collision with the payload bytes practically impossible.
        val boundary = "eads-${UUID.randomUUID()}"
        // This check runs before the try, so a rejected type surfaces as IllegalArgumentException.
        require(attachments.all { MIME_PATTERN.matches(it.mimeType) }) { "Некорректный тип вложения" }
        val fieldBlocks = fields.map { (key, value) ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n"
                .toByteArray(Charsets.UTF_8)
        }
        val attachmentHeaders = attachments.map { attachment ->
            (
                "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${attachment.fileName.escapeQuotes()}\"\r\n" +
                    "Content-Type: ${attachment.mimeType}\r\n\r\n"
                ).toByteArray(Charsets.UTF_8)
        }
        // The boundary is "eads-" plus a 36-character UUID, so closing is 2+41+2+2 = 47 bytes. One
        // 50-byte field, a 120-byte header and a 1000-byte file give 50+120+1002+47 = 1219.
        val closing = "--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        // Each attachment body is followed by a CRLF, hence the extra 2 bytes.
        val contentLength = fieldBlocks.sumOf { it.size.toLong() } +
            attachmentHeaders.sumOf { it.size.toLong() } +
            attachments.sumOf { it.size + 2L } +
            closing.size.toLong()
        val connection = openConnection(url, "POST", session).apply {
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // In fixed-length mode the connection rejects a body whose byte count differs from
            // contentLength. Every block here and its write order must stay in step with the sum
            // above.
            setFixedLengthStreamingMode(contentLength)
        }
        return try {
            DataOutputStream(connection.outputStream).use { output ->
                fieldBlocks.forEach(output::write)
                attachments.forEachIndexed { index, attachment ->
                    output.write(attachmentHeaders[index])
                    attachment.write(output)
                    // This CRLF is the extra 2 bytes counted per attachment.
                    output.writeUtf8("\r\n")
                }
                output.write(closing)
                output.flush()
            }
            val statusCode = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; in that case the body
            // becomes empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                throw parseError(connection, statusCode, body)
            }
            // An empty success body is treated as an empty JSON object.
            JSONObject(body.ifBlank { "{}" })
        } catch (error: MobileApiException) {
            throw error
        } catch (error: Exception) {
            throw MobileApiException(
                error.message ?: "Не удалось выполнить action через API",
                true,
                false
            )
        } finally {
            connection.disconnect()
        }
    }

    // Sends an optional JSON body and accepts gzip. It parses the reply, emits sync metrics, and
    // maps HTTP or body-level errors to MobileApiException.
    private fun performJsonRequest(
        url: URL,
        method: String,
        session: MobileApiSession?,
        body: JSONObject?
    ): JSONObject {
        val connection = openConnection(url, method, session).apply {
            setRequestProperty("Accept-Encoding", "gzip")
        }
        return try {
            // doOutput must be set before outputStream is requested. Writing the body also
            // switches a GET into sending a request body, and callers only pass a body for POST.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // wireBytes keeps the size as received, so compressed and decompressed sizes can both
            // be reported.
            val wireBytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // The body is decompressed here only when the server marked it gzip; otherwise the
            // bytes are used as received.
            val responseBytes = if (connection.contentEncoding.equals("gzip", ignoreCase = true)) {
                GZIPInputStream(ByteArrayInputStream(wireBytes)).use { it.readBytes() }
            } else {
                wireBytes
            }
            val responseText = String(responseBytes, Charsets.UTF_8)
            if (statusCode !in 200..299) {
                // The already-read text is passed on, because the error stream has been consumed
                // and cannot be read twice.
                throw parseError(connection, statusCode, responseText)
            }
            val json = JSONObject(responseText.ifBlank { "{}" })
            // Sync responses report their transfer size and snapshot reason.
            if (url.path == "/mobile/sync") {
                val mode = json.optString("sync_mode").takeIf { it == "snapshot" || it == "delta" } ?: "unknown"
                val protocolName = when {
                    json.optString("sync_protocol").isNotEmpty() -> "legacy"
                    else -> ""
                }
                val diagnostics = json.optJSONObject("sync_diagnostics")
                val reason = diagnostics?.optString("snapshot_reason")?.takeIf { it.matches(Regex("")) } ?: "unknown"
                Log.i("MobileSyncTraffic", "version=2.0.38 mode=$mode protocol=$protocolName bytes=${wireBytes.size} json_bytes=${responseBytes.size} reason=$reason")
                val metrics = SyncTransferMetrics(mode, wireBytes.size, responseBytes.size, reason)
                // The callback runs before the body-level error check below, so a sync reply
                // carrying an error still reports its metrics.
                onSyncTransfer(metrics)
            }
            if (!json.optBoolean("", true)) {
                // Both fallback flags are true only when the error text is one of the four
                // mobile_api_v2 codes.
                val error = json.optString("error").ifBlank { "Ошибка mobile API" }
                throw MobileApiException(
                    error,
                    error.allowsImapFallbackForBusinessError(),
                    error.allowsImapFallbackForBusinessError()
                )
            }
            json
        } catch (error: MobileApiException) {
            throw error
        } catch (error: Exception) {
            // Network, parse and gzip failures all become an exception allowing IMAP but not
            // mail-action fallback.
            throw MobileApiException(
                error.message ?: "Не удалось выполнить запрос к mobile API",
                true,
                false
            )
        } finally {
            connection.disconnect()
        }
    }

    // Sets method, timeouts and client headers. With a session, the token is sent twice: as
    // "scheme token" under authorizationHeader and bare under headerFallback.
    private fun openConnection(url: URL, method: String, session: MobileApiSession?): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "EADS-Android/2.0.38")
            setRequestProperty("X-EADS-Client-Version", "2.0.38")
            if (session != null) {
                setRequestProperty(session.authorizationHeader, "${session.authorizationScheme} ${session.token}")
                setRequestProperty(session.headerFallback, session.token)
            }
        }

    // Builds the exception for a non-2xx status. The message comes from the JSON "error" field,
    // else the HTTP reason phrase, else a generic text with the code.
    private fun parseError(
        connection: HttpURLConnection,
        statusCode: Int,
        responseText: String? = null
    ): MobileApiException {
        val text = responseText
            ?: connection.errorStream?.bufferedReader()?.use { it.readText() }
            ?: ""
        // A body that is not JSON gives null here instead of throwing, so the fallbacks for the
        // message apply.
        val json = runCatching { JSONObject(text) }.getOrNull()
        val error = json?.optString("error")
            ?.takeIf { it.isNotBlank() }
            ?: connection.responseMessage?.takeIf { it.isNotBlank() }
            ?: "Ошибка mobile API ($statusCode)"
        // IMAP fallback is allowed for 401, 404, 429, any 5xx, or a business code. For example,
        // 503 with "mobile_api_v2_unavailable" sets both flags true, while 400 with "bad_request"
        // sets both false.
        val allowImapFallback = statusCode == 401 ||
            statusCode == 404 ||
            statusCode == 429 ||
            statusCode == 503 ||
            statusCode == 504 ||
            statusCode in 500..599 ||
            error.allowsImapFallbackForBusinessError()
        return MobileApiException(error, allowImapFallback, error.allowsImapFallbackForBusinessError(), statusCode)
    }

    // role is always USER whatever the JSON says, and a blank user_id becomes null.
    private fun JSONObject.toProfileSettings(): ProfileSettings =
        ProfileSettings(
            userId = optString("user_id").takeIf { it.isNotBlank() },
            companyName = optString("company_name"),
            fullName = optString("full_name"),
            role = UserRole.USER,
            canSendUk = optBoolean("can_send_uk", false)
        )

    // Replaces the whole connection from the server's IMAP block. A missing or empty routes array
    // returns the input unchanged.
    private fun JSONObject.toFallbackConnection(fallbackConnection: MailConnectionConfig): MailConnectionConfig {
        val routes = optJSONArray("routes") ?: return fallbackConnection
        if (routes.length() == 0) return fallbackConnection
        // A blank host keeps the previous host, and a missing or non-numeric port keeps the
        // previous port.
        return MailConnectionConfig(
            host = optString("host").ifBlank { fallbackConnection.host },
            port = optInt("port", fallbackConnection.port),
            routes = buildList {
                for (index in 0 until routes.length()) {
                    // Array items that are not JSON objects are skipped instead of failing the
                    // whole list.
                    val item = routes.optJSONObject(index) ?: continue
                    add(
                        MailRouteConfig(
                            routeId = item.optString(""),
                            companyName = item.optString(""),
                            groupTitle = item.optString(""),
                            username = item.optString("tt"),
                            password = item.optString(""),
                            topicTitle = item.optString(""),
                            folder = item.optString(""),
                            archiveFolder = item.optString("").ifBlank { "${item.optString("")}_ARCHIVE" }
                        )
                    )
                }
            }
        )
    }

    // URLEncoder applies form encoding, so a space becomes "+" rather than "%20".
    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    // CR and LF are removed so the name cannot end the header line. Backslashes are escaped before
    // quotes so the added escapes are not doubled: a"b becomes a\"b.
    private fun String.escapeQuotes(): String =
        replace("\r", "").replace("\n", "").replace("\\", "\\\\").replace("\"", "\\\"")

    private fun DataOutputStream.writeUtf8(value: String) {
        write(value.toByteArray(Charsets.UTF_8))
    }

    // size must equal exactly the number of bytes write emits, since it feeds the fixed
    // Content-Length.
    private data class MultipartAttachment(
        val fileName: String,
        val mimeType: String,
        val size: Long,
        val write: (DataOutputStream) -> Unit
    )

    // Matches the four server error codes case-insensitively; any other text returns false.
    private fun String.allowsImapFallbackForBusinessError(): Boolean =
        equals("mobile_api_v2_disabled", ignoreCase = true) ||
            equals("mobile_api_v2_readonly", ignoreCase = true) ||
            equals("mobile_api_v2_unauthorized", ignoreCase = true) ||
            equals("mobile_api_v2_unavailable", ignoreCase = true)

    private companion object {
        val MIME_PATTERN: Regex = Regex("")
        /**
         * Both timeouts are in milliseconds and apply to every request this client opens.
         */
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 20_000
    }
}
