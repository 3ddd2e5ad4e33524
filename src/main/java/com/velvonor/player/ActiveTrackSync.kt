/*
 * Subscribes to the platform's active-track changes and sends every id to an ActiveTrackCollector
 * built from this class's own dependencies.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal class ActiveTrackSync(
    private val services: PlatformServices,
    private val playbackQueue: List<Track>,
    private val playback: PlaybackStateStore,
    private val activePlaylistId: MutableState<String?>,
) {
    /**
     * Returns only when the flow completes or the calling coroutine is cancelled.
     */
    suspend fun run() {
        services.activeTrackChanges.collect(ActiveTrackCollector(services, playbackQueue, playback, activePlaylistId))
    }
}
