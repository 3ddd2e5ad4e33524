/*
 * Callback with no arguments that passes its stored track to the play-next handler.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class PlayNextAction(
    private val onPlayNext: (Track) -> Unit,
    private val item: Track,
) : () -> Unit {
    override fun invoke(): Unit {
        onPlayNext(item)
    }
}
