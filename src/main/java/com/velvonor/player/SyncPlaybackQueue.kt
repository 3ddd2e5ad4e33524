/*
 * Sends the current track and the given queue to the platform only while the player state does not
 * control playback; with no current track nothing is sent.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

internal suspend fun syncPlaybackQueue(
    playerState: MutableState<PlayerState>,
    services: PlatformServices,
    playbackQueue: List<Track>,
) {
    if (!playerState.value.controlsPlayback) {
        playerState.value.currentTrack?.let { current ->
            services.updatePlaybackQueue(current, playbackQueue)
        }
    }
}
