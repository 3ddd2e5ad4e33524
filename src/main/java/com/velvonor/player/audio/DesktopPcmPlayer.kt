package com.velvonor.player.audio

import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.model.durationTextToSeconds
import kotlin.math.pow

/**
 * Plays one track at a time: the backend decodes 48 kHz 16-bit stereo PCM, a gain processor applies
 * volume, track gain and effects, and the result goes to the backend's output. Every play, seek or
 * speed change starts a new request on its own worker thread; the previous one is cancelled, and
 * events always carry the request id they belong to.
 */
internal class DesktopPcmPlayer(
    private val onEnded: () -> Unit,
    private val onProgress: (Float) -> Unit,
    private val onPlayingChanged: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
    private val onEvent: (DesktopPlaybackEvent) -> Unit,
    private val audio: DesktopAudioBackend = FfmpegJavaSoundBackend(),
) {
    /**
     * Id of the newest started request; null until the first start and again after close.
     */
    @Volatile var currentRequestId: Long? = null
        private set
    @Volatile var playWhenReady = false
        private set
    /**
     * Read and incremented only in start, which runs under the player's lock.
     */
    private var requests = 0L
    private var track: Track? = null
    private var session: Session? = null
    // Position kept while no session runs: before the first start, after an end, error or close.
    private var restingMs = 0L
    private var ended = false
    private var isPlaying = false
    private var isBuffering = false
    @Volatile private var volume = 1f
    @Volatile private var gainDb = 0f
    @Volatile private var speed = 1f
    @Volatile private var vocalSuppression = false
    @Volatile private var preset = AudioEffectPreset.Off

    /** No decoding session is open, so resuming has to start a new one. */
    val sessionClosed: Boolean @Synchronized get() = session == null

    /**
     * Null while no track is loaded; otherwise the live session position, or the resting one when
     * none runs.
     */
    val positionMs: Long? @Synchronized get() = track?.let { session?.positionMs() ?: restingMs }

    @Synchronized
    fun isPrepared(trackId: String) = session?.track?.id == trackId

    @Synchronized
    fun snapshot(): PlayerState {
        val position = positionMs
        val duration = track?.let { durationMs(it) } ?: 0L
        // Progress is 1 once the track ended, whatever the position, and 0 when the duration is
        // unknown.
        return PlayerState(
            currentTrack = track,
            isPlaying = isPlaying,
            isBuffering = isBuffering,
            progress = if (ended) 1f else if (duration > 0 && position != null) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f,
            positionMs = position,
            volume = volume,
            gain = gainDb,
            playbackSpeed = speed,
            audioEffectPreset = preset,
        )
    }

    @Synchronized
    fun play(track: Track, autoPlay: Boolean = true, initialProgress: Float = 0f) {
        this.track = track
        playWhenReady = autoPlay
        // A 200 s track with initialProgress 0.25 starts at 50 000 ms.
        start((durationMs(track) * initialProgress.coerceIn(0f, 1f)).toLong())
    }

    @Synchronized
    fun setPlaying(isPlaying: Boolean) {
        playWhenReady = isPlaying
        // A running session starts or stops its output by itself; after an end, an error or close
        // a new one is opened, from the start when the track had ended.
        if (isPlaying && session == null && track != null) start(if (ended) 0L else restingMs)
    }

    @Synchronized
    fun seekTo(fraction: Float) {
        // Without a track, a seek does nothing.
        val target = (durationMs(track ?: return) * fraction.coerceIn(0f, 1f)).toLong()
        ended = false
        // With no session running, only the resting position moves; the next setPlaying(true)
        // starts from there.
        if (session != null) start(target) else restingMs = target
    }

    @Synchronized
    fun setPlaybackSpeed(speed: Float) {
        // The decoder applies the tempo, so a running session restarts at its position.
        val next = speed.takeIf { it.isFinite() && it > 0f } ?: 1f
        // The same speed again keeps the running session, so output does not restart.
        if (next == this.speed) return
        this.speed = next
        session?.let { start(it.positionMs()) }
    }

    /**
     * These four settings are read again for every chunk, so a change reaches a running session
     * without restarting it.
     */
    fun setVolume(volume: Float) { this.volume = volume }

    fun setTrackGain(gainDb: Float) { this.gainDb = gainDb }

    fun setVocalSuppression(enabled: Boolean) { vocalSuppression = enabled }

    fun setPreset(preset: AudioEffectPreset) { this.preset = preset }

    @Synchronized
    fun close() {
        // The position is saved before cancelling, so a later setPlaying(true) resumes there.
        session?.let { restingMs = it.positionMs(); it.cancel() }
        session = null
        currentRequestId = null
        isPlaying = false
        isBuffering = false
    }

    private fun start(fromMs: Long) {
        // The old session is cancelled first; its later reports fail the current-session check and
        // are dropped.
        session?.cancel()
        val track = track ?: return
        restingMs = fromMs
        ended = false
        isPlaying = false
        isBuffering = true
        val id = ++requests
        currentRequestId = id
        // The session starts under the lock, so its first report waits until session and
        // currentRequestId point at it.
        session = Session(id, track, fromMs, speed.toDouble()).also { it.start() }
    }

    /**
     * A duration that reads as zero gives 0 ms, and every seek or start fraction then maps to 0.
     */
    private fun durationMs(track: Track) = durationTextToSeconds(track.durationText) * 1_000L

    /**
     * Decibels to a linear factor: +6 dB is about ×2.0, -6 dB about ×0.5, so volume 0.5 at +6 dB
     * gives about 1.0.
     */
    private fun targetGain() = volume * 10.0.pow(gainDb / 20.0)

    private inner class Session(
        val requestId: Long,
        val track: Track,
        private val offsetMs: Long,
        private val speed: Double,
    ) : Thread("resonance-playback-$requestId") {
        // Volatile because cancel and positionMs run on other threads than this worker.
        @Volatile private var cancelled = false
        @Volatile private var decoded: DecodedPcm? = null
        @Volatile private var framesPlayed = 0L
        private var started = false
        private var announced = false
        // Starts one step below zero, so the first running tick reports progress at once.
        private var reportedMs = -PROGRESS_STEP_MS

        // A daemon thread does not keep the JVM alive.
        init { isDaemon = true }

        // Frames are played at the decoded tempo, so each one covers speed times its own length of
        // the track.
        fun positionMs() = offsetMs + (framesPlayed * 1_000L / SAMPLE_RATE * speed).toLong()

        // Also cancels the decoded stream when one is open, so a blocked read on it can return.
        fun cancel() {
            cancelled = true
            decoded?.cancel()
        }

        override fun run() {
            report(DesktopPlaybackEvent.Kind.Buffering)
            try {
                audio.decode(track, offsetMs / 1_000.0, speed).use { pcm ->
                    decoded = pcm
                    // A cancel that came before decoded was set could not reach the stream, so the
                    // flag is checked again here.
                    if (cancelled) return
                    audio.output().use { output -> play(pcm, output) }
                }
            } catch (error: Throwable) {
                // A blank or missing message is replaced by a fixed one.
                val message = error.message?.takeIf { it.isNotBlank() } ?: "音频播放失败"
                report(DesktopPlaybackEvent.Kind.Error, message) {
                    // Only the still-current session clears the player's state; a cancelled one
                    // leaves it as it is.
                    restingMs = positionMs(); session = null; isPlaying = false; isBuffering = false
                }
            }
        }

        private fun play(pcm: DecodedPcm, output: PcmOutput) {
            // Vocal suppression is passed as 1.0 or 0.0.
            val processor = PcmGainProcessor(targetGain(), SAMPLE_RATE, 2, if (vocalSuppression) 1.0 else 0.0, preset)
            val buffer = ByteArray(CHUNK_BYTES)
            var written = 0L
            while (!cancelled) {
                // readNBytes blocks until the buffer is full or the stream ends, so a short count
                // only comes at the end.
                val count = pcm.input.readNBytes(buffer, 0, buffer.size)
                if (count <= 0) break
                processor.process(buffer, count, targetGain(), if (vocalSuppression) 1.0 else 0.0, preset)
                // Only whole frames go out; a line takes what it has room for, the rest waits.
                val whole = count - count % FRAME_BYTES
                var offset = 0
                while (offset < whole && !cancelled) {
                    // A paused output offers no room, so the loop sleeps 5 ms at a time until it
                    // is started again.
                    val room = if (tick(output)) minOf(output.available, whole - offset) / FRAME_BYTES * FRAME_BYTES else 0
                    if (room > 0) offset += output.write(buffer, offset, room) else sleep(5)
                }
                // Counted in frames, to compare with the line's frame position below.
                written += whole / FRAME_BYTES
            }
            if (cancelled) return
            pcm.verifyCompleted()
            // Waits for the line to play out what it holds; a line that stops counting for a
            // three seconds is taken as drained.
            var idle = 0
            // 600 idle ticks of 5 ms are the three seconds; idle resets while paused, so a paused
            // line is never taken as drained.
            while (!cancelled && framesPlayed < written && idle < 600) {
                val before = framesPlayed
                if (tick(output) && framesPlayed == before) idle++ else idle = 0
                sleep(5)
            }
            // Ended comes only after the line drained or went idle, never while cancelled.
            report(DesktopPlaybackEvent.Kind.Ended) {
                restingMs = positionMs(); session = null; ended = true; isPlaying = false; isBuffering = false
            }
        }

        /** Follows play/pause on the output and reports progress; true while the output runs. */
        private fun tick(output: PcmOutput): Boolean {
            framesPlayed = output.framePosition
            val wanted = playWhenReady
            // The first tick always announces, so listeners get a Playing event even for a start
            // that stays paused.
            if (wanted != started || !announced) {
                if (wanted) output.start() else output.stop()
                started = wanted
                announced = true
                report(DesktopPlaybackEvent.Kind.Playing) { isPlaying = wanted; isBuffering = false }
            }
            val position = positionMs()
            // Progress is reported only while running, at most once per 250 ms of track position.
            if (started && position - reportedMs >= PROGRESS_STEP_MS) {
                reportedMs = position
                report(DesktopPlaybackEvent.Kind.Progress)
            }
            return started
        }

        /**
         * Applies the change and takes the snapshot under the player's lock, but only while this
         * is still the current session; listeners are called outside the lock.
         */
        private fun report(kind: DesktopPlaybackEvent.Kind, message: String = "", change: () -> Unit = {}) {
            val event = synchronized(this@DesktopPcmPlayer) {
                // A cancelled or replaced session neither changes state nor calls listeners.
                if (cancelled || session !== this) return
                change()
                DesktopPlaybackEvent(requestId, kind, snapshot(), message)
            }
            // Listeners run outside the lock, so a slow one does not hold up the player's other
            // methods.
            onEvent(event)
            when (kind) {
                DesktopPlaybackEvent.Kind.Playing -> onPlayingChanged(event.snapshot.isPlaying)
                DesktopPlaybackEvent.Kind.Progress -> onProgress(event.snapshot.progress)
                DesktopPlaybackEvent.Kind.Ended -> onEnded()
                DesktopPlaybackEvent.Kind.Error -> onError(message)
                DesktopPlaybackEvent.Kind.Buffering -> Unit
            }
        }
    }

    companion object {
        /**
         * Has to match the rate the backend decodes to.
         */
        private const val SAMPLE_RATE = 48_000
        /**
         * Two channels of two bytes each.
         */
        private const val FRAME_BYTES = 4
        // 100 ms of 48 kHz 16-bit stereo.
        private const val CHUNK_BYTES = 19_200
        private const val PROGRESS_STEP_MS = 250L

        /**
         * FFmpeg's atempo takes 0.5 to 2.0 per stage, so other speeds are reached by chaining
         * stages: 4.0 becomes "atempo=2.0,atempo=2.0".
         */
        fun tempoFilter(speed: Double): String {
            // Speeds that are zero, negative or not finite throw.
            require(speed.isFinite() && speed > 0.0) { "播放速度无效" }
            var rest = speed
            val stages = mutableListOf<String>()
            // 3.0 gives "atempo=2.0,atempo=1.5"; 0.25 gives "atempo=0.5,atempo=0.5".
            while (rest > 2.0) { stages += "atempo=2.0"; rest /= 2.0 }
            while (rest < 0.5) { stages += "atempo=0.5"; rest /= 0.5 }
            stages += "atempo=$rest"
            return stages.joinToString(",")
        }
    }
}
