/*
 * Adapts Compose state holders and the playback store to PlaybackSession.State, so session code
 * can read and write app state through one interface. Each property goes straight to its backing
 * state on every access and keeps no copy, so a write here is seen by any Compose code reading the
 * same state. The selected playlist id and the full library queue can only be read through this
 * view.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.playback.PlaybackStateStore

internal class QueueSessionState(
    private val playback: PlaybackStateStore,
    private val customQueueState: MutableState<List<Track>?>,
    private val activePlaylistIdState: MutableState<String?>,
    private val selectedPlaylistIdState: MutableState<String>,
    private val libraryQueueReference: State<List<Track>>
) : PlaybackSession.State {

    override var player: PlayerState
        get() = playback.state.value
        set(value) {
            playback.state.value = value
        }

    override var customQueue: List<Track>?
        get() = customQueueState.value
        set(value) {
            customQueueState.value = value
        }

    override var activePlaylistId: String?
        get() = activePlaylistIdState.value
        set(value) {
            activePlaylistIdState.value = value
        }

    override val selectedPlaylistId: String?
        get() = selectedPlaylistIdState.value

    override val fullLibraryQueue: List<Track>
        get() = libraryQueueReference.value

    /**
     * Rebuilt on every read by resolvePlaybackQueue from the current custom queue and library
     * queue, so it follows changes to either without being stored.
     */
    override val queue: List<Track>
        get() = resolvePlaybackQueue(customQueueState.value, libraryQueueReference.value)
}
