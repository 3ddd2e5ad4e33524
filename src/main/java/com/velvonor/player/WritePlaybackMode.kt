package com.velvonor.player

import com.velvonor.player.model.PlaybackModePreference
import com.velvonor.player.platform.PlatformServices

/**
 * Only shuffle and repeat mode from the preference are passed to storage.
 */
internal suspend fun writePlaybackMode(services: PlatformServices, value: PlaybackModePreference) {
    services.savePlaybackMode(value.shuffleEnabled, value.repeatMode)
}
