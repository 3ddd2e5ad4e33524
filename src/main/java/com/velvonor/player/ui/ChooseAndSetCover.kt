/*
 * Gets a cover image and, if one comes back, sets it on the track through the assistant, then
 * reloads.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

/**
 * A null image ends the call before the reload, so nothing is refreshed when no image is returned.
 */
internal suspend fun chooseAndSetCover(feature: MusicFeatureController, track: Track) {
    val cover = feature.services.chooseCoverImage() ?: return
    feature.assistant?.setCover(track, cover)
    feature.onReload()
}
