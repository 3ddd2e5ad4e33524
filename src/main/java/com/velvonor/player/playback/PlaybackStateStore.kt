/*
 * Keeps the observable player state and drives PlatformServices as tracks are activated, played,
 * paused, cleared or fail. activate bumps a generation counter and launches a coroutine that loads
 * volume and gain, runs the caller's prepare step, then either starts playback through a pending
 * StartAction or leaves playback to the native player, and may analyse loudness. After each
 * suspension the coroutine compares generations, so results from a superseded activation are
 * dropped. Volume and gain revisions let explicit changes made during loading win over loaded
 * values. A failure before preparation stores a retry closure that the next requestPlaying(true)
 * runs.
 */
package com.velvonor.player.playback

import androidx.compose.runtime.mutableStateOf
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * onError receives failures from loading, preparing or the ready callback. Cancellations are
 * rethrown instead of being reported.
 */
class PlaybackStateStore(
    private val services: PlatformServices,
    private val scope: CoroutineScope,
    private val onError: (Throwable) -> Unit = {},
) {
    // Every method replaces this value with a copy rather than mutating it.
    val state = mutableStateOf(PlayerState())

    // activate, clearCurrentTrack, playbackFailed and close increment this. Each coroutine
    // captures its value at launch and stops acting once it differs.
    private var generation = 0L
    private var userPlayIntent = true
    // Bumped only by setVolume. For example, if activate captures 3 and the user then sets the
    // volume (4), the loaded global volume is not applied.
    private var volumeRevision = 0L
    private var gainRevision = 0L
    private var audioJob: Job? = null
    // Held until its ready callback runs or native playback takes over. startPreparedPlayback
    // compares by identity, so an older StartAction never fires.
    private var pendingStart: StartAction? = null
    // While set, setPlaying, refreshAudio and acceptNativeTrack do nothing, and the next play
    // request re-runs the failed activation.
    private var retryStart: (() -> Unit)? = null
    private var closed = false
    // While set, acceptNativeTrack rejects every other track id.
    private var expectedNativeTrack: String? = null

    val currentGeneration: Long
        get() = generation

    @Suppress("LongParameterList")
    fun activate(
        track: Track,
        playlistId: String?,
        resetGain: Boolean = true,
        expectNativeTrack: Boolean = false,
        autoPlay: Boolean = true,
        prepare: suspend () -> Unit = {},
        analyzeLoudness: Boolean = true,
        nativePlayback: NativePlaybackState? = null,
        onReady: () -> Unit = {},
    ) {
        if (closed) return
        // A new activation discards any held retry.
        retryStart = null
        userPlayIntent = autoPlay
        // Re-activating the expected track without the flag keeps the expectation, and any other
        // track clears it.
        if (expectNativeTrack) {
            expectedNativeTrack = track.id
        } else if (expectedNativeTrack != track.id) {
            expectedNativeTrack = null
        }
        services.cancelVolumeCalibration()
        generation += 1
        val myGeneration = generation
        val myVolumeRevision = volumeRevision
        val myGainRevision = gainRevision
        // The generation check still covers a cancelled job that has already passed its last
        // suspension point.
        audioJob?.cancel()
        // The store owns the start only when no native playback state is given. The retry passes
        // autoPlay true because only a play request triggers it.
        val start =
            StartAction(
                prepare = prepare,
                ready = onReady,
                startsNativePlayback = expectNativeTrack,
                controlsPlayback = nativePlayback == null,
                retry = { activate(track, playlistId, resetGain, expectNativeTrack, true, prepare, analyzeLoudness, nativePlayback, onReady) },
            )
        pendingStart = start
        state.value =
            state.value.copy(
                currentTrack = track,
                isPlaying = nativePlayback?.isPlaying == true,
                isBuffering = nativePlayback?.isBuffering == true,
                controlsPlayback = nativePlayback == null,
                progress = nativePlayback?.progress ?: 0f,
                positionMs = nativePlayback?.positionMs,
                gain = 0f,
                calibrated = false,
            )
        // adoptNativeTrack and refreshAudio pass false, which leaves the platform gain untouched.
        if (resetGain) services.setTrackGain(0f)
        audioJob =
            scope.launch {
                var prepared = false
                try {
                    val volume = services.loadGlobalVolume()
                    val autoGain = services.isAutoLoudnessEnabled()
                    val cachedGain = if (autoGain) services.loadAutoLoudnessGain(track) else null
                    // With auto loudness on and nothing cached this is 0, and analysis below fills
                    // it in later.
                    val initialGain = cachedGain.takeIf { autoGain } ?: 0f
                    // Cancellation surfaces here as CancellationException, which the handler below
                    // rethrows.
                    ensureActive()
                    // A newer activation or an explicit volume/gain change since launch takes precedence.
                    if (myGeneration != generation) return@launch
                    if (myVolumeRevision == volumeRevision) {
                        services.setVolume(volume)
                        state.value = state.value.copy(volume = volume)
                    }
                    if (myGainRevision == gainRevision) applyGain(initialGain, calibrated = false)
                    state.value = state.value.copy(autoLoudnessEnabled = autoGain)

                    start.prepare()
                    ensureActive()
                    if (myGeneration != generation) return@launch
                    // The state flag is cleared once preparation ends, but the StartAction's own
                    // flag still decides what follows.
                    state.value = state.value.copy(controlsPlayback = false)
                    prepared = true
                    // Lets a later requestPlaying(true) run ready when the user had paused during
                    // preparation.
                    start.prepared = true
                    if (start.controlsPlayback) {
                        if (userPlayIntent) {
                            // A false result means ready failed or the start was superseded, so
                            // analysis is skipped.
                            if (!startPreparedPlayback(start)) return@launch
                        } else {
                            // pendingStart stays set, so the start remains available to a later
                            // play request.
                            services.setPlaying(false)
                        }
                    } else {
                        pendingStart = null
                    }

                    // Analysis is skipped when not requested, for ids with the "together:" prefix,
                    // when auto loudness is off, or when a cached gain was already applied.
                    if (!analyzeLoudness || track.id.startsWith("together:") || !autoGain || cachedGain != null) {
                        return@launch
                    }
                    val calibratedGain = services.analyzeAndCacheLoudnessGain(track)
                    ensureActive()
                    // Applied only if there is no newer activation and no explicit gain change
                    // since launch.
                    if (myGeneration == generation && myGainRevision == gainRevision) {
                        applyGain(calibratedGain, calibrated = false)
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    if (myGeneration != generation) return@launch
                    if (start.controlsPlayback && !prepared) {
                        state.value = state.value.copy(isPlaying = false, isBuffering = false, controlsPlayback = false)
                    } else {
                        state.value = state.value.copy(controlsPlayback = false)
                    }
                    // Only a failure before preparation becomes a retry. A failure during analysis
                    // is just reported.
                    if (!prepared) {
                        pendingStart = null
                        retryStart = start.retry
                        userPlayIntent = false
                    }
                    onError(failure)
                }
            }
    }

    fun adoptNativeTrack(
        track: Track,
        playlistId: String?,
        native: NativePlaybackState,
    ) {
        // acceptNativeTrack may clear expectedNativeTrack as a side effect, even when the ids
        // differ.
        if (native.trackId == track.id && acceptNativeTrack(track.id)) {
            activate(
                track = track,
                playlistId = playlistId,
                resetGain = false,
                expectNativeTrack = false,
                autoPlay = native.playWhenReady,
                nativePlayback = native,
            )
        }
    }

    // A pause clears isPlaying at once, while a play waits for setPlaying to report it.
    fun setUserPlayIntent(playing: Boolean) {
        if (closed) return
        userPlayIntent = playing
        if (!playing) state.value = state.value.copy(isPlaying = false)
    }

    fun requestPlaying(playing: Boolean) {
        if (closed) return
        setUserPlayIntent(playing)
        if (playing) {
            retryStart?.let {
                retryStart = null
                it()
                return
            }
        }
        // If the store owns an unprepared start, nothing is sent now. The preparation coroutine
        // then sees the new intent and starts playback itself.
        val start = pendingStart
        if (playing && start != null && start.controlsPlayback) {
            if (start.prepared) startPreparedPlayback(start)
        } else {
            services.setPlaying(playing)
        }
    }

    /**
     * Runs the ready callback only for the pending start that has finished preparing.
     * On failure the start is kept as a retry and the error is reported.
     */
    private fun startPreparedPlayback(start: StartAction): Boolean {
        // pendingStart is cleared before ready runs, so ready runs at most once per start.
        if (pendingStart !== start || !start.prepared) return false
        pendingStart = null
        return try {
            start.ready()
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            retryStart = start.retry
            userPlayIntent = false
            state.value = state.value.copy(isPlaying = false, isBuffering = false, controlsPlayback = false)
            onError(failure)
            false
        }
    }

    fun setPlaying(playing: Boolean) {
        if (closed) return
        // Reports are ignored while a native-starting activation is pending or a retry is held, so
        // a stray report cannot change the intent.
        if (pendingStart?.startsNativePlayback != true && retryStart == null) {
            userPlayIntent = playing
            state.value = state.value.copy(isPlaying = playing, isBuffering = if (playing) false else state.value.isBuffering)
        }
    }

    fun setBuffering(buffering: Boolean) {
        if (closed) return
        state.value = state.value.copy(isBuffering = buffering)
    }

    // Bumping the generation makes any in-flight activation drop its remaining results.
    fun clearCurrentTrack() {
        generation += 1
        userPlayIntent = false
        audioJob?.cancel()
        audioJob = null
        pendingStart = null
        retryStart = null
        expectedNativeTrack = null
        services.setPlaying(false)
        state.value = state.value.copy(currentTrack = null, isPlaying = false, isBuffering = false, controlsPlayback = false, progress = 0f, positionMs = null)
    }

    private fun applyGain(
        gain: Float,
        calibrated: Boolean,
    ) {
        services.setTrackGain(gain)
        state.value = state.value.copy(gain = gain, calibrated = calibrated)
    }

    fun setVolume(volume: Float) {
        // Stops an in-flight activation from overwriting this value with the loaded global volume.
        volumeRevision += 1
        services.setVolume(volume)
        state.value = state.value.copy(volume = volume)
    }

    fun setGain(
        gain: Float,
        calibrated: Boolean = false,
    ) {
        // Stops an in-flight activation from applying its initial or analysed gain over this
        // value.
        gainRevision += 1
        services.setTrackGain(gain, true)
        state.value = state.value.copy(gain = gain, calibrated = calibrated)
    }

    fun setAudioEffectPreset(preset: AudioEffectPreset) {
        services.setAudioEffectPreset(preset)
        state.value = state.value.copy(audioEffectPreset = preset)
    }

    // Re-activates the current track while keeping the gain, the play intent and the pending
    // start's prepare and ready steps.
    fun refreshAudio(playlistId: String?) {
        if (retryStart != null) return
        val current = state.value
        val track = current.currentTrack ?: return
        val start = pendingStart
        activate(
            track = track,
            playlistId = playlistId,
            resetGain = false,
            expectNativeTrack = start?.startsNativePlayback == true,
            autoPlay = userPlayIntent,
            prepare = start?.prepare ?: {},
            nativePlayback =
                if (start?.controlsPlayback != true) {
                    NativePlaybackState(track.id, current.isPlaying, userPlayIntent, current.isBuffering, current.progress, current.positionMs)
                } else {
                    null
                },
            onReady = start?.ready ?: {},
        )
        // Restores the values captured before activate. For example, progress 0.4 under an owned
        // start would otherwise be reset to 0.
        state.value = state.value.copy(isPlaying = current.isPlaying, progress = current.progress, positionMs = current.positionMs)
    }

    fun acceptNativeTrack(trackId: String): Boolean {
        if (closed) return false
        if (retryStart != null) return false
        // For example, if "a" is expected and "b" is reported, the result is false and the
        // expectation remains. A report of "a" clears it.
        expectedNativeTrack?.let { expected ->
            if (trackId != expected) return false
            expectedNativeTrack = null
        }
        // Rejected while the store waits on its own start, or when the id matches the current
        // track.
        return pendingStart?.controlsPlayback != true && trackId != state.value.currentTrack?.id
    }

    // Works like clearCurrentTrack but keeps the current track in state and does not call
    // services.
    fun playbackFailed() {
        generation += 1
        audioJob?.cancel()
        pendingStart = null
        retryStart = null
        expectedNativeTrack = null
        userPlayIntent = false
        state.value = state.value.copy(isPlaying = false, isBuffering = false, controlsPlayback = false)
    }

    // After this, activate, play requests, setPlaying, setBuffering and acceptNativeTrack return
    // early.
    fun close() {
        closed = true
        generation += 1
        userPlayIntent = false
        pendingStart = null
        retryStart = null
        expectedNativeTrack = null
        audioJob?.cancel()
        state.value = state.value.copy(isPlaying = false, isBuffering = false, controlsPlayback = false)
    }

    // Instances are compared by identity. prepared is the only mutable field and is set once
    // preparation completes.
    private data class StartAction(
        val prepare: suspend () -> Unit,
        val ready: () -> Unit,
        val startsNativePlayback: Boolean,
        val controlsPlayback: Boolean,
        val retry: () -> Unit,
        var prepared: Boolean = false,
    )
}
