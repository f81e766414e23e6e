/*
 * Plays a recording from RecordingAccess and mirrors its progress in a MutableStateFlow. The
 * public calls update that state under stateLock and pass native work to the current Engine. The
 * Engine owns a HandlerThread, a MediaPlayer, the data source and an audio focus request. Queued
 * commands and player callbacks run on the engine's handler, and every engine step checks
 * active(), so an engine that was replaced or closed can no longer publish. Setup and teardown
 * begin on recordingCleanup and then finish on the handler thread.
 */
package ru.garvatix.app.ui.screens

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import ru.garvatix.app.data.sync.RecordingAccess
import ru.garvatix.app.data.sync.recordingCleanup

// Plays a call recording through a MediaDataSource on a dedicated worker thread.
class CallRecordingPlayback(context: Context) {
    /**
     * Every write happens under stateLock, so a stale engine's publish cannot land between the
     * reset and the swap of engines.
     */
    val state = MutableStateFlow(RecordingPlaybackState())
    private val appContext = context.applicationContext
    /**
     * Holds the only engine allowed to publish; active() compares against it by identity.
     */
    private val current = AtomicReference<Engine>()
    private val stateLock = Any()

    // Resumes the live engine, or replaces a failed or closed one.
    fun play(access: RecordingAccess) {
        val active = current.get()
        // A failed or closed engine is never resumed; it falls through and is rebuilt from the
        // same access.
        if (active != null && !state.value.failed && !active.closed.get()) {
            // Resume goes through the same command queue as pause and seek.
            active.wantsPlay.set(true)
            active.enqueue { active.startIfReady() }
            return
        }
        // Clearing current first makes the old engine's active() false before the new engine
        // starts publishing.
        release()
        val engine = Engine(access)
        synchronized(stateLock) {
            current.set(engine)
            state.value = RecordingPlaybackState(preparing = true)
        }
        engine.launch()
    }

    fun pause() {
        // The UI stops showing playback at once, while the player pause waits its turn in the
        // queue behind earlier commands.
        val active = synchronized(stateLock) {
            current.get()?.also { it.wantsPlay.set(false) }.also {
                state.value = state.value.copy(playing = false)
            }
        }
        active?.enqueue { active.pauseNative() }
    }

    fun seek(position: Int) {
        val snapshot = state.value
        // Seeking is ignored until a duration is known. With a duration of 60000, a request for
        // 75000 becomes 60000 and one for -5 becomes 0.
        if (snapshot.preparing || snapshot.failed || snapshot.duration <= 0) return
        val fixed = position.coerceIn(0, snapshot.duration)
        synchronized(stateLock) { state.value = state.value.copy(position = fixed) }
        current.get()?.let { engine -> engine.enqueue { engine.seekNative(fixed) } }
    }

    // Drops the current engine and resets state; native cleanup runs asynchronously.
    fun release() {
        // Reading and clearing current in one locked step means only one caller gets the engine to
        // close.
        val engine = synchronized(stateLock) {
            current.getAndSet(null).also {
                state.value = RecordingPlaybackState()
            }
        }
        engine?.close()
    }

    inner class Engine(private val access: RecordingAccess) {
        private var thread: HandlerThread? = null
        @Volatile private var handler: Handler? = null
        @Volatile private var source: MediaDataSource? = null
        private var player: MediaPlayer? = null
        private var audio: AudioManager? = null
        private var focus: AudioFocusRequest? = null
        val closed = AtomicBoolean(false)
        /**
         * Starts true, so the prepared listener starts playback without a separate play call.
         */
        val wantsPlay = AtomicBoolean(true)
        private val commands = ConcurrentLinkedQueue<() -> Unit>()
        /**
         * These flags are read and written only from work that runs on the handler thread.
         */
        private var prepared = false
        private var started = false
        private var seeking = false

        fun active(): Boolean = !closed.get() && current.get() === this

        private inline fun publish(update: (RecordingPlaybackState) -> RecordingPlaybackState) {
            synchronized(stateLock) {
                // An update from an inactive engine is dropped silently.
                if (active()) state.value = update(state.value)
            }
        }
        /**
         * Polls the position every 250 ms while started. It does not read the position during a
         * seek, so the target already published by seek() is not overwritten by the old position.
         */
        private val progress = object : Runnable {
            override fun run() {
                if (!active() || !wantsPlay.get() || !started) return
                try {
                    if (!seeking) {
                        val player = player ?: return
                        val position = player.currentPosition
                        if (active()) publish {
                            if (wantsPlay.get()) it.copy(position = position) else it
                        }
                    }
                    if (active() && wantsPlay.get()) handler?.postDelayed(this, 250L)
                } catch (_: Exception) {
                    fail()
                }
            }
        }

        fun launch() {
            recordingCleanup.execute {
                // Closed before any thread exists, so there is nothing to create or dispose.
                if (closed.get()) return@execute
                val helper = HandlerThread("eads-audio-player").also { it.start() }
                thread = helper
                val loop = Handler(helper.looper)
                handler = loop
                loop.post {
                    if (!active()) {
                        disposeNative()
                        return@post
                    }
                    // Draining after prepare runs commands that were queued before the handler
                    // existed.
                    try { prepareNative(loop); drain() } catch (_: Exception) { fail() }
                }
            }
        }

        fun enqueue(command: () -> Unit) {
            if (closed.get()) return
            commands.add(command)
            // If the handler is not set yet, the command stays queued until the drain after
            // prepare.
            handler?.post { drain() }
        }

        private fun drain() {
            while (active()) {
                val command = commands.poll() ?: return
                // One failing command fails the whole engine and leaves the rest of the queue
                // unrun.
                try { command() } catch (_: Exception) { fail(); return }
            }
        }

        private fun prepareNative(loop: Handler) {
            source = access.dataSource()
            if (!active()) {
                disposeNative()
                return
            }
            audio = appContext.getSystemService(AudioManager::class.java)
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener { change ->
                    if (change < 0 && active()) this@CallRecordingPlayback.pause()
                }, loop)
                .build()
            val media = MediaPlayer()
            player = media
            media.apply {
                setAudioAttributes(attributes)
                setOnPreparedListener {
                    if (!active()) return@setOnPreparedListener
                    try {
                        val duration = it.duration
                        prepared = true
                        // The state is replaced as a whole, which clears preparing and sets
                        // position to 0.
                        publish { RecordingPlaybackState(duration = duration) }
                        startIfReady()
                    } catch (_: Exception) { fail() }
                }
                setOnSeekCompleteListener {
                    if (!active()) return@setOnSeekCompleteListener
                    // A deferred start or resume goes ahead once the seek settles.
                    seeking = false
                    try { startIfReady() } catch (_: Exception) { fail() }
                }
                setOnCompletionListener {
                    if (!active()) return@setOnCompletionListener
                    // Completion clears started and wantsPlay, so the progress loop stops and a
                    // later play has to start the player again.
                    started = false
                    wantsPlay.set(false)
                    publish { it.copy(position = it.duration, playing = false) }
                    abandonFocus()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, _, _ -> if (active()) fail(); true }
                setDataSource(checkNotNull(source))
                if (active()) prepareAsync()
            }
        }

        fun startIfReady() {
            if (!active() || !prepared || seeking || !wantsPlay.get()) return
            if (!started) {
                // Shows preparing while audio focus is requested.
                publish { it.copy(preparing = true) }
                val granted = audio?.requestAudioFocus(checkNotNull(focus)) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                // The focus request can take time, so pause or release may have happened
                // meanwhile. In that case the focus is given back.
                if (!active() || !wantsPlay.get()) {
                    publish { it.copy(preparing = false) }
                    abandonFocus()
                    return
                }
                if (!granted) { fail(); return }
                player?.start()
                started = true
            }
            if (!active() || !wantsPlay.get()) return
            publish { it.copy(preparing = false, playing = wantsPlay.get()) }
            // Removing the runnable first keeps a single progress loop when startIfReady runs
            // again.
            handler?.removeCallbacks(progress)
            handler?.post(progress)
        }

        fun pauseNative() {
            // The pause only reaches the player when it is actually playing; otherwise only the
            // flags and focus are reset.
            if (prepared && started) player?.pause()
            started = false
            publish { it.copy(preparing = false) }
            handler?.removeCallbacks(progress)
            abandonFocus()
        }

        fun seekNative(position: Int) {
            if (!active() || !prepared) return
            // Blocks startIfReady and progress updates until the seek complete listener clears the
            // flag.
            seeking = true
            player?.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
        }

        private fun abandonFocus() {
            focus?.let { runCatching { audio?.abandonAudioFocusRequest(it) } }
        }

        private fun fail() {
            publish { it.copy(preparing = false, playing = false, failed = true) }
            close()
        }

        fun close() {
            // The compare-and-set lets only the first caller proceed, so teardown is scheduled
            // once.
            if (!closed.compareAndSet(false, true)) return
            wantsPlay.set(false)
            commands.clear()
            recordingCleanup.execute {
                runCatching { source?.close() }
                // Disposal is posted to the handler, so it runs after any work already on that
                // thread.
                handler?.post { disposeNative() }
            }
        }

        // Releases only what belongs to this engine and stops its helper thread.
        private fun disposeNative() {
            // Drops pending progress ticks and drain posts before the player is released.
            handler?.removeCallbacksAndMessages(null)
            runCatching { source?.close() }
            source = null
            runCatching { player?.release() }
            player = null
            abandonFocus()
            thread?.quitSafely()
        }
    }
}
