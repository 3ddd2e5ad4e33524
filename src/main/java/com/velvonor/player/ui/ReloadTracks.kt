/*
 * Sends updated tracks to services first, then runs onReload; a null controller skips both.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal suspend fun reloadTracks(
    features: MusicFeatureController?,
    updated: List<Track>,
) {
    features?.services?.updateTracks(updated)
    features?.onReload?.invoke()
}
