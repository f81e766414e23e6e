/*
 * Converts call recording lists between JSON arrays and CallRecording models for a given ticket.
 * parse keeps only entries whose path normalizes to this ticket's recording endpoint and whose
 * content type is audio, then drops duplicate paths. decode wraps parse for raw strings. encode
 * writes the same field names that parse reads, so encoded lists decode back.
 */
package ru.garvatix.app.data.local

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import ru.garvatix.app.model.CallRecording

object CallRecordingJson {
    fun parse(ticketId: String, items: JSONArray?): List<CallRecording> {
        if (items == null) return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // download_path wins; download_url is tried only when that is missing or invalid,
                // and the entry is skipped if neither passes.
                val downloadPath = normalizeCallRecordingPath(ticketId, item.value("download_path"))
                    ?: normalizeCallRecordingPath(ticketId, item.value("download_url"))
                    ?: continue
                // A missing content type is assumed to be audio/wav, so such entries are kept.
                val contentType = item.value("content_type").ifBlank { "audio/wav" }
                if (!contentType.startsWith("audio/", ignoreCase = true)) continue
                add(
                    CallRecording(
                        id = item.value("attachment_id").ifBlank { downloadPath },
                        name = item.value("name").ifBlank { "Запись звонка с заявителем" },
                        contentType = contentType,
                        downloadPath = downloadPath,
                    ),
                )
            }
        }.distinctBy(CallRecording::downloadPath)
    }

    /**
     * Malformed JSON yields an empty list instead of throwing.
     */
    fun decode(ticketId: String, raw: String): List<CallRecording> =
        runCatching { parse(ticketId, JSONArray(raw)) }.getOrDefault(emptyList())

    fun encode(recordings: List<CallRecording>) =
        JSONArray().apply {
            recordings.forEach { recording ->
                put(
                    JSONObject()
                        .put("attachment_id", recording.id)
                        .put("name", recording.name)
                        .put("content_type", recording.contentType)
                        .put("download_path", recording.downloadPath),
                )
            }
        }.toString()

    /**
     * Both a JSON null and a missing key give "".
     */
    private fun JSONObject.value(key: String): String =
        if (isNull(key)) "" else optString(key).trim()
}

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
