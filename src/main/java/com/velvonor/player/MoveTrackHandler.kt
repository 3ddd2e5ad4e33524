/*
 * Exposes queue reordering as a two-Int function, passing source and target indices straight to
 * the session.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

internal class MoveTrackHandler(
    private val queueSession: PlaybackSession
) : (Int, Int) -> Unit {
    override fun invoke(fromIndex: Int, toIndex: Int) {
        queueSession.moveTrackInQueue(fromIndex, toIndex)
    }
}
