/*
 * Clears the stored calibrated gain for one track, then reloads audio only if that track is now
 * playing, passing the active playlist id read at call time.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal class ClearCalibrationAndRefresh(
    private val services: PlatformServices,
    private val track: Track,
    private val playback: PlaybackStateStore,
    private val playerState: MutableState<PlayerState>,
    private val activePlaylistId: MutableState<String?>
) {
    suspend operator fun invoke() {
        services.clearTrackCalibratedGain(track.id)
        // Compares by id, so a null current track skips the refresh.
        if (playerState.value.currentTrack?.id == track.id) {
            playback.refreshAudio(activePlaylistId.value)
        }
    }
}
