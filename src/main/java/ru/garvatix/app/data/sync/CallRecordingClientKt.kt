@file:JvmName("CallRecordingClientKt")

package ru.garvatix.app.data.sync

import java.net.URI
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.garvatix.app.data.local.MobileApiSessionStore
import ru.garvatix.app.model.CallRecording
import ru.garvatix.app.model.TicketSummary

/**
 * Daemon threads do not keep the process alive. A cached pool creates threads on demand.
 */
val recordingCleanup: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "recording-cleanup").apply { isDaemon = true }
}

fun recordingCandidates(ticket: TicketSummary): List<CallRecording> {
    if (ticket.callRecordings.isNotEmpty()) return ticket.callRecordings
    // Recordings supplied with the ticket win. Otherwise a single recording path is derived, only
    // for numeric ids.
    if ("[0-9]+".toRegex().matches(ticket.id).not()) return emptyList()
    val parts = ticket.createdAt.take(10).split('.')
    // Turns "dd.MM.yyyy" into "yyyy-MM-dd". Other inputs are used as they are.
    val date = if (parts.size == 3) "${parts[2]}-${parts[1]}-${parts[0]}" else ticket.createdAt.take(10)
    // A plain string comparison is valid because zero-padded ISO dates sort lexicographically.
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
    // A digits-only id can be placed into the regex below without escaping.
    require(ticketId.matches("[0-9]+".toRegex()))
    require(path.matches(Regex("/mobile/call-recordings/$ticketId/[0-9]+")))
    val base = URI(apiBase)
    val expectedOrigin = URI(MobileApiSessionStore.DEFAULT_API_BASE)
    // URI.port is -1 when no port is written, so an explicit ":443" does not match the expected
    // origin.
    require(
        base.scheme == "https" &&
            base.host == expectedOrigin.host &&
            base.port == expectedOrigin.port,
    )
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
    val resolved = base.resolve(path)
    // resolve() accepts an absolute or "//host" path, which can change the origin, so the result
    // is checked again.
    require(
        resolved.scheme == base.scheme &&
            resolved.host == base.host &&
            resolved.port == base.port,
    )
    require(resolved.rawUserInfo == null && resolved.rawQuery == null && resolved.rawFragment == null)
    // Matching rawPath means percent-encoded characters never pass as digits.
    require(resolved.rawPath.matches(Regex("/mobile/files/[0-9]+/[0-9]+")))
    return resolved.toURL()
}
