/*
 * Saves a track's gain through the platform; a null id skips saving.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices

internal suspend fun saveTrackGain(
    trackId: String?,
    services: PlatformServices,
    targetGain: Float,
) {
    services.saveTrackGain(trackId ?: return, targetGain)
}
