/*
 * Switches automatic loudness on or off in the platform, then has the playback store refresh audio
 * for the active playlist.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun setAutoLoudness(
  services: PlatformServices,
  next: Boolean,
  playback: PlaybackStateStore,
  activePlaylistId: MutableState<String?>,
) {
  services.setAutoLoudnessEnabled(next)
  playback.refreshAudio(activePlaylistId.value)
}
