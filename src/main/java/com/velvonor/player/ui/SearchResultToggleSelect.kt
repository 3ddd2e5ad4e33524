/*
 * Callback that sends a fixed track's id to the selection toggle when invoked.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class SearchResultToggleSelect(
    private val onToggleTrackSelect: (String) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onToggleTrackSelect(track.id)
    }
}
