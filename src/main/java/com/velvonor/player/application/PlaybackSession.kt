/*
 * Manages track playback requests and the playback queue, working through a shared State holder
 * and platform services. startTrack checks that the audio file is available inside a coroutine and
 * settles the queue. It then hands the track to PlaybackStateStore, which saves a snapshot and
 * later starts the player. A generation counter plus cancelling the previous Job make sure that
 * only the newest request acts. The queue-editing methods rewrite State.customQueue, and they
 * restart or stop playback when the current track is affected.
 */
package com.velvonor.player.application

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.data.PlaybackModeWriter
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.Track
import com.velvonor.player.model.buildPlayNextQueue
import com.velvonor.player.model.buildRemoveFromQueue
import com.velvonor.player.model.buildReorderedQueue
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSnapshot
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.resolveTrackPlaybackQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class PlaybackSession(
    private val services: PlatformServices,
    private val scope: CoroutineScope,
    private val playback: PlaybackStateStore,
    private val writes: PersistenceQueue,
    private val modeWriter: PlaybackModeWriter,
    private val state: State,
    private val missing: (Track, List<Track>?, Boolean) -> Unit,
    private val ready: () -> Unit,
    private val message: (String, Boolean?) -> Unit,
) {
    /**
     * The session writes customQueue and reads queue back, so queue reflects edits the session
     * made earlier.
     */
    interface State {
        var player: PlayerState
        var customQueue: List<Track>?
        var activePlaylistId: String?
        val selectedPlaylistId: String?
        val fullLibraryQueue: List<Track>
        val queue: List<Track>
    }

    /**
     * Holds the coroutine of the latest startTrack call so that a newer call or close can cancel
     * it.
     */
    private var request: Job? = null
    /**
     * Increases on every start and close, and a launched request acts only while its captured
     * value still matches.
     */
    private var generation = 0L

    fun close() {
        // Bumping the generation also stops a request that has already passed its cancellation
        // check.
        generation += 1
        request?.cancel()
    }

    fun startTrack(track: Track, newQueue: List<Track>? = null, shuffle: Boolean = state.player.shuffleEnabled) {
        val selected = ++generation
        request?.cancel()
        request = scope.launch {
            val available = services.audioFileAvailable(track)
            // Throws if this job was cancelled while the availability check suspended.
            ensureActive()
            // A newer request has superseded this one.
            if (selected != generation) return@launch
            if (!available) {
                // Passes the explicitly requested queue when there is one, otherwise the current
                // custom queue.
                missing(track, newQueue ?: state.customQueue, shuffle)
                return@launch
            }
            ready()
            val requestQueue = if (newQueue != null) {
                // A requested queue with no playable tracks becomes null, so playback falls back
                // to the full library.
                newQueue.filter { it.sourceUri != null }.takeIf { it.isNotEmpty() }
            } else {
                // The existing custom queue is kept only if it still contains the chosen track.
                state.customQueue?.takeIf { requested -> requested.any { it.id == track.id } }
            }
            val playbackQueue = resolveTrackPlaybackQueue(track, requestQueue ?: state.fullLibraryQueue)
            // Clears the custom queue when the caller gave no queue and playback simply follows
            // the library.
            state.customQueue = if (requestQueue == null && playbackQueue == state.fullLibraryQueue) null else playbackQueue
            val playlist = state.selectedPlaylistId
            state.activePlaylistId = playlist
            services.setPlaying(false)
            state.player = state.player.copy(isPlaying = false, shuffleEnabled = shuffle)
            playback.activate(
                track = track,
                playlistId = playlist,
                autoPlay = true,
                prepare = {
                    writes.run {
                        services.savePlaybackSnapshot(
                            PlaybackSnapshot(track.id, playbackQueue.map { it.id }, playlistId = playlist),
                        )
                    }
                },
                onReady = {
                    val latest = resolveTrackPlaybackQueue(track, state.queue)
                    services.play(track, latest, state.player.shuffleEnabled, state.player.repeatMode)
                },
            )
        }
    }

    fun startShufflePlayback(tracks: List<Track>) {
        // Tracks without a sourceUri are dropped, and the call does nothing if none remain.
        tracks.filter { it.sourceUri != null }.takeIf { it.isNotEmpty() }?.let { playable ->
            val pick = playable.random()
            // The mode is pushed and persisted only when shuffle actually turns on.
            if (!state.player.shuffleEnabled) {
                state.player = state.player.copy(shuffleEnabled = true)
                services.setPlaybackMode(true, state.player.repeatMode)
                modeWriter.save(true, state.player.repeatMode)
            }
            startTrack(pick, playable, true)
        }
    }

    fun moveInQueue(direction: Int, automatic: Boolean = false) {
        if (state.queue.isEmpty()) return
        val queue = state.queue
        val before = state.player
        val current = before.currentTrack ?: queue.first()
        // An automatic advance under RepeatMode.One restarts the same track.
        if (automatic && before.repeatMode == RepeatMode.One) {
            startTrack(current, queue)
            return
        }
        // If the current track is missing from the queue, the index falls back to 0.
        val currentIndex = queue.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
        // Reaching the end of the queue automatically, with no repeat and no shuffle, stops
        // playback and shows full progress.
        if (automatic && direction > 0 && currentIndex == queue.lastIndex && before.repeatMode == RepeatMode.Off && !before.shuffleEnabled) {
            services.setPlaying(false)
            state.player = before.copy(isPlaying = false, progress = 1f)
            return
        }
        // A single-track queue skips the shuffle path, because filtering out the current track
        // would leave nothing to pick.
        val target = if (before.shuffleEnabled && queue.size > 1) {
            queue.filterNot { it.id == current.id }.random()
        } else {
            // mod wraps around, so index 0 with direction -1 in a five-track queue gives index 4.
            queue[(currentIndex + direction).mod(queue.size)]
        }
        startTrack(target, queue)
    }

    fun playNext(track: Track) {
        if (track.sourceUri == null) return
        if (state.player.currentTrack?.id == track.id) {
            message("「${track.title}」正在播放中", true)
            return
        }
        state.customQueue = buildPlayNextQueue(state.queue, state.player.currentTrack, track)
        message("已将「${track.title}」设为下一首播放", true)
    }

    fun removeFromQueue(track: Track) {
        val queue = state.queue
        // The index is taken before removal so that the following track moves into that slot; if
        // the list shrinks from three to two, index 2 wraps to 0.
        val currentIndex = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
        val updated = buildRemoveFromQueue(queue, track)
        state.customQueue = updated
        if (state.player.currentTrack?.id == track.id) {
            if (updated.isEmpty()) {
                // Invalidates any pending start before clearing the current track.
                close()
                services.setPlaying(false)
                playback.clearCurrentTrack()
            } else {
                val target = if (state.player.shuffleEnabled) updated.random() else updated[currentIndex.mod(updated.size)]
                startTrack(target, updated)
            }
        }
    }

    fun clearQueue() {
        val current = state.player.currentTrack
        // The playing track, if any, is kept as the only queue entry.
        state.customQueue = if (current != null) listOf(current) else emptyList()
        if (current == null) {
            close()
            services.setPlaying(false)
            playback.clearCurrentTrack()
        }
    }

    fun moveTrackInQueue(from: Int, to: Int) {
        state.customQueue = buildReorderedQueue(state.queue, from, to)
    }
}
