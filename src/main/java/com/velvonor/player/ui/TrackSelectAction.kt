/*
 * Binds a track and its playable list into a no-argument callback that forwards both to
 * onTrackSelected.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class TrackSelectAction(
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val playable: List<Track>,
) : () -> Unit {
    override fun invoke() {
        onTrackSelected(track, playable)
    }
}
