/*
 * Has the assistant, if present, match the track's cover, then reloads.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal suspend fun matchCoverAndReload(feature: MusicFeatureController, track: Track) {
    feature.assistant?.matchCover(track)
    feature.onReload()
}
