/*
 * Turns the auto-loudness setting on or off, then asks playback to refresh audio for the active
 * playlist.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun applyAutoLoudness(
    services: PlatformServices,
    enabled: Boolean,
    playback: PlaybackStateStore,
    activePlaylistId: MutableState<String?>
) {
        services.setAutoLoudnessEnabled(enabled)
        // The playlist id is read here, after the setting call, and may be null.
        playback.refreshAudio(activePlaylistId.value)
    }
