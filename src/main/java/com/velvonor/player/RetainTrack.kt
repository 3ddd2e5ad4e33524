package com.velvonor.player

import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

/**
 * Does nothing when no music assistant is available.
 */
internal suspend fun retainTrack(services: PlatformServices, track: Track) {
    services.musicAssistant?.retain(track.id)
}
