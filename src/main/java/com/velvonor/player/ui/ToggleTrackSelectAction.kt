/*
 * Wraps a no-argument callback that passes the bound track's id to onToggleTrackSelect.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class ToggleTrackSelectAction(
    private val onToggleTrackSelect: (String) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        onToggleTrackSelect(track.id)
    }
}
