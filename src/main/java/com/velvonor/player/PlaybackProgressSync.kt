/*
 * Copies each progress value from the platform into the shared player state, taking the current
 * playback position at the same moment.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

internal class PlaybackProgressSync(
    private val services: PlatformServices,
    private val playerState: MutableState<PlayerState>
) {
    suspend operator fun invoke() {
        services.playbackProgress.collect { progress ->
            playerState.value = playerState.value.copy(
                progress = progress,
                positionMs = services.playbackPositionMs
            )
        }
    }
}
