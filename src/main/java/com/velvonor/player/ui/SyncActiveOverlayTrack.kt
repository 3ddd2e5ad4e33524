/*
 * Copies the player's current track into the overlay state; when there is none, the previous value
 * stays as it was.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track

private fun syncActiveOverlayTrack(
    playerState: PlayerState,
    activeOverlayTrack: MutableState<Track?>,
) {
    playerState.currentTrack?.let { current ->
        activeOverlayTrack.value = current
    }
}
