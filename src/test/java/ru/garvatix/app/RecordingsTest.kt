/*
 * Tests access to call recordings and audio attachments on tickets loaded through DetailsTestBase.
 * A ticket is opened, CallRecordingClient probes a recording or attachment path and returns a
 * RecordingAccess, and bytes are read through its data source at chosen offsets.
 * CallRecordingPlayback then plays the access on Robolectric's shadow MediaPlayer. recordingRules
 * checks the pure helpers: which tickets get a derived recording candidate, and which URLs
 * validatedRecordingUrl and validatedAttachmentUrl reject with IllegalArgumentException.
 */
package ru.garvatix.app

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.garvatix.app.data.local.LocalAppRepository
import ru.garvatix.app.data.sync.CallRecordingClient
import ru.garvatix.app.data.sync.RecordingRequest
import ru.garvatix.app.data.sync.recordingCandidates
import ru.garvatix.app.data.sync.validatedAttachmentUrl
import ru.garvatix.app.data.sync.validatedRecordingUrl
import ru.garvatix.app.model.TicketStatus
import ru.garvatix.app.model.TicketSummary
import ru.garvatix.app.ui.screens.CallRecordingPlayback

/** Call recordings and audio attachments: probe, ranged reads, playback (Robolectric's MediaPlayer is the device). */
class RecordingsTest : DetailsTestBase("2006") {
    /**
     * Opens a fresh data source for each read and asserts that readAt returned exactly size bytes,
     * so a short read fails here instead of leaving zeros in the buffer.
     */
    private fun bytes(access: ru.garvatix.app.data.sync.RecordingAccess, position: Long, size: Int): ByteArray {
        val buffer = ByteArray(size)
        access.dataSource().use { assertEquals(size, it.readAt(position, buffer, 0, size)) }
        return buffer
    }

    @Test fun aTicketsRecordingIsShownReadInRangesAndPlayed() {
        // Gives every media source a 2 000 ms duration and no preparation delay, so play reaches
        // the playing state and a seek to 1 500 is in range.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        openTicket("Дежурная бригада электриков", "224312")
        waitForListText("Запись звонка с заявителем")
        val ticket = LocalAppRepository.create(context).loadCached()!!.tickets.first { it.id == "5001" }
        val access = CallRecordingClient(context, "5001", "101").probe(ticket.callRecordings.single(), RecordingRequest())!!
        // A 44-byte WAV header plus 16 000 bytes of audio data.
        assertEquals(44L + 16_000L, access.contentLength)
        assertEquals("RIFF", String(bytes(access, 0, 4)))
        // In a plain 44-byte header the "data" chunk id sits at offset 36. Reading it checks that
        // a read starting mid-stream returns the right bytes.
        assertEquals("data", String(bytes(access, 36, 4)))
        val playback = CallRecordingPlayback(context)
        playback.play(access)
        compose.waitUntil(10_000) { playback.state.value.playing }
        playback.pause()
        assertTrue(!playback.state.value.playing)
        playback.seek(1_500)
        // The position reflects the seek right away, even while paused.
        assertEquals(1_500, playback.state.value.position)
        playback.release()
        // Last of all, the screen must offer a play control for the recording.
        tap("Слушать")
    }

    @Test fun aTicketWhoseRecordingTheServerLacksShowsNone() {
        openTicket("Дежурная бригада сантехников", "224320")
        val ticket = LocalAppRepository.create(context).loadCached()!!.tickets.first { it.id == "5006" }
        val candidate = recordingCandidates(ticket).single() // derived: numeric id, created after the cutoff
        // The server has no file for this candidate, so probe returns null. The screen must then
        // leave its checking state and show no recording row.
        assertNull(CallRecordingClient(context, "5006", "102").probe(candidate, RecordingRequest()))
        waitForNoText("Проверяем запись")
        assertEquals(0, compose.onAllNodesWithText("Запись звонка с заявителем").fetchSemanticsNodes().size)
    }

    @Test fun anAudioAttachmentOnAnEventPlaysTheSameWay() {
        openTicket("Дежурная бригада электриков", "224312")
        waitForListText("voice.wav")
        // Attachments are probed by path, not by candidate. Bytes 8–11 of a WAV file hold "WAVE".
        val access = CallRecordingClient(context, "5001", "101").probeAttachment("/mobile/files/5001/0")!!
        assertEquals("WAVE", String(bytes(access, 8, 4)))
        assertEquals("audio/wav", CallRecordingClient(context, "5001", "101").attachmentMimeType("/mobile/files/5001/0"))
    }

    @Test fun recordingRules() {
        val base = TicketSummary("77", "1", "", "", "12.07.2026 10:00", null, null, TicketStatus.NEW, "101", emptyList())
        assertTrue(recordingCandidates(base).isEmpty()) // before the cutoff
        // Once created after the cutoff, a numeric id gets candidate 0 under
        // /mobile/call-recordings/<id>/.
        assertEquals("/mobile/call-recordings/77/0", recordingCandidates(base.copy(createdAt = "13.07.2026 10:00")).single().downloadPath)
        // An id that is not purely numeric gets no candidate, even after the cutoff.
        assertTrue(recordingCandidates(base.copy(id = "mail-77", createdAt = "13.07.2026 10:00")).isEmpty())
        val api = "https://api.service.example"
        assertEquals("$api/mobile/call-recordings/77/1", validatedRecordingUrl(api, "77", "/mobile/call-recordings/77/1").toString())
        // Each case must throw IllegalArgumentException: another host, plain http, an explicit
        // port on the base, a ticket id that does not match the path, a path starting with two
        // slashes, a query string, and percent-encoding in the path.
        listOf(
            { validatedRecordingUrl("https://evil.example", "77", "/mobile/call-recordings/77/1") },
            { validatedRecordingUrl("http://api.service.example", "77", "/mobile/call-recordings/77/1") },
            { validatedRecordingUrl("$api:443", "77", "/mobile/call-recordings/77/1") },
            { validatedRecordingUrl(api, "78", "/mobile/call-recordings/77/1") },
            { validatedAttachmentUrl(api, "//evil.example/mobile/files/1/2") },
            { validatedAttachmentUrl(api, "/mobile/files/1/2?x=1") },
            { validatedAttachmentUrl(api, "/mobile/files/%31/2") },
        ).forEach { check -> assertTrue(runCatching { check() }.exceptionOrNull() is IllegalArgumentException) }
        // A plain /mobile/files path is appended to the base unchanged.
        assertEquals("$api/mobile/files/1/2", validatedAttachmentUrl(api, "/mobile/files/1/2").toString())
    }
}
