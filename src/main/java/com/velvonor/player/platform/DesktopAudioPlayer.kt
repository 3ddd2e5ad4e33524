/*
 * Wraps DesktopPcmPlayer and also records listening stats, with every backend report arriving
 * through event, which samples stats and then calls the caller's callbacks. Each command is
 * synchronized with event and samples stats before changing the backend. Seeks and speed changes
 * sample a second time with discontinuity set, so the jump does not count as listening. play
 * starts a stats session at the initial position. pauseAsked is set by setPlaying(false) and
 * cleared by play or setPlaying(true), and it decides whether a not-playing report is forwarded.
 */
package com.velvonor.player.platform

import com.velvonor.player.audio.DesktopAudioBackend
import com.velvonor.player.audio.DesktopPcmPlayer
import com.velvonor.player.audio.DesktopPlaybackEvent
import com.velvonor.player.audio.FfmpegJavaSoundBackend
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.playback.ListeningStatsRecorder

/**
 * Desktop playback facade over [DesktopPcmPlayer] that also records listening stats. Events whose
 * request id is not the backend's current one are discarded.
 */
internal class DesktopAudioPlayer(
    private val onEnded: () -> Unit,
    private val onProgress: (Float) -> Unit,
    private val onPlayingChanged: (Boolean) -> Unit,
    private val onBufferingChanged: (Boolean) -> Unit,
    private val onError: (PlaybackIssue) -> Unit,
    private val stats: ListeningStatsRecorder,
    audio: DesktopAudioBackend = FfmpegJavaSoundBackend(),
) {
    /**
     * The backend's own callbacks are no-ops, so the caller's callbacks are reached only through
     * event, after stale ids are filtered.
     */
    private val backend = DesktopPcmPlayer(
        onEnded = {},
        onProgress = {},
        onPlayingChanged = {},
        onError = {},
        onEvent = ::event,
        audio = audio,
    )

    val currentRequestId: Long? get() = backend.currentRequestId

    // Set by a pause the program asked for: the caller knows of it already, and its late report
    // would undo a start requested meanwhile (a track switch pauses, then plays the next one).
    private var pauseAsked = false

    @Synchronized
    private fun event(event: DesktopPlaybackEvent) {
        // Reports from an earlier request are dropped whole, including their stats sample, such as
        // progress from the previous track after play switched.
        if (event.requestId != backend.currentRequestId) return
        // Samples the snapshot carried by the event rather than taking a fresh one, so stats match
        // what the report describes.
        sample(event.snapshot)
        when (event.kind) {
            DesktopPlaybackEvent.Kind.Buffering -> {
                onBufferingChanged(true)
            }

            DesktopPlaybackEvent.Kind.Playing -> {
                onBufferingChanged(event.snapshot.isBuffering)
                // A playing report always passes, while a paused report is dropped when the pause
                // was asked for.
                if (event.snapshot.isPlaying || !pauseAsked) onPlayingChanged(event.snapshot.isPlaying)
            }

            DesktopPlaybackEvent.Kind.Progress -> {
                onProgress(event.snapshot.progress)
            }

            DesktopPlaybackEvent.Kind.Ended -> {
                onBufferingChanged(false)
                // onEnded may start the next track through play, which calls stats.start, so the
                // old session is finished first.
                stats.finish()
                onProgress(1f)
                onEnded()
            }

            DesktopPlaybackEvent.Kind.Error -> {
                onBufferingChanged(false)
                onPlayingChanged(false)
                // The issue carries the request id, so the caller can tell which play call failed.
                onError(
                    PlaybackIssue(
                        event.message,
                        trackId = event.snapshot.currentTrack?.id,
                        requestId = event.requestId,
                    ),
                )
            }
        }
    }

    /**
     * With no arguments it samples a fresh backend snapshot. A missing position counts as 0, and
     * the duration is durationText in seconds times 1000, or 0 without a track.
     */
    private fun sample(
        state: PlayerState = backend.snapshot(),
        discontinuity: Boolean = false,
    ) {
        stats.sample(
            state.currentTrack?.id,
            state.positionMs ?: 0L,
            (state.currentTrack?.durationText?.let(::durationTextToSeconds) ?: 0) * 1_000L,
            state.isPlaying,
            state.playbackSpeed,
            discontinuity,
        )
    }

    val positionMs: Long? get() = backend.positionMs

    fun isPrepared(trackId: String) = backend.isPrepared(trackId)

    fun snapshot(): PlayerState = backend.snapshot()

    val playWhenReady get() = backend.playWhenReady

    @Synchronized
    fun play(
        track: Track,
        autoPlay: Boolean = true,
        initialProgress: Float = 0f,
    ) {
        // Records the outgoing track's last stretch before the backend switches.
        sample()
        val durationMs = durationTextToSeconds(track.durationText) * 1_000L
        // The stats session starts where playback will: a 200_000 ms track at progress 0.25 starts
        // at 50_000 ms.
        stats.start(track.id, (durationMs * initialProgress).toLong())
        pauseAsked = false
        backend.play(track, autoPlay, initialProgress)
    }

    @Synchronized
    fun setPlaying(isPlaying: Boolean) {
        sample()
        pauseAsked = !isPlaying
        // A pause clears the buffering indicator at once instead of waiting for a report.
        if (!isPlaying) onBufferingChanged(false)
        // Resuming after the backend closed its session starts a new stats session.
        if (isPlaying && backend.sessionClosed) {
            stats.start(backend.snapshot().currentTrack?.id)
        }
        backend.setPlaying(isPlaying)
    }

    fun setVolume(volume: Float) = backend.setVolume(volume)

    fun setTrackGain(gainDb: Float) = backend.setTrackGain(gainDb)

    @Synchronized
    fun setPlaybackSpeed(speed: Float) {
        sample()
        backend.setPlaybackSpeed(speed)
        // The position or rate jumped, so this sample is flagged rather than counted as continuous
        // listening.
        sample(discontinuity = true)
    }

    fun setVocalSuppression(enabled: Boolean) = backend.setVocalSuppression(enabled)

    fun setPreset(preset: AudioEffectPreset) = backend.setPreset(preset)

    @Synchronized
    fun seekTo(fraction: Float) {
        sample()
        backend.seekTo(fraction)
        // Samples after the seek with discontinuity set, so the distance jumped is not counted as
        // time listened.
        sample(discontinuity = true)
    }

    @Synchronized
    fun close() {
        sample()
        onBufferingChanged(false)
        backend.close()
        // Samples before closing so the last stretch is recorded, then asks the recorder to flush.
        stats.flushSoon()
    }
}
