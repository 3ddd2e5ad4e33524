/*
 * Callback that sends a fixed track together with the whole results list to the track-selected
 * handler.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class SearchResultTrackSelect(
    private val onTrackSelected: (Track, List<Track>) -> Unit,
    private val track: Track,
    private val results: List<Track>,
) : () -> Unit {
    override fun invoke() {
        onTrackSelected(track, results)
    }
}
