/*
 * Takes track ids from a flow. When an id matches a track in the given queue, it passes that
 * track, the current playlist id and the platform's playback state to the playback store.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveTrackCollector(
    private val services: PlatformServices,
    private val playbackQueue: List<Track>,
    private val playback: PlaybackStateStore,
    private val activePlaylistId: MutableState<String?>,
) : FlowCollector<String> {
    // Adopts the track the native player switched to, if it is in the queue.
    override suspend fun emit(trackId: String) {
        // With no current playback state, the id is dropped even if the queue holds it.
        val state = services.currentPlaybackState ?: return
        playbackQueue.firstOrNull { it.id == trackId }?.let { track ->
            playback.adoptNativeTrack(track, activePlaylistId.value, state)
        }
    }
}
