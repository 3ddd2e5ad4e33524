/*
 * Callback with no arguments that passes its stored track to the track-selected handler.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class SelectTrackAction(
    private val onTrackSelected: (Track) -> Unit,
    private val item: Track,
) : () -> Unit {
    override fun invoke(): Unit {
        onTrackSelected(item)
    }
}
