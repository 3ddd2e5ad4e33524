/*
 * Wraps queue removal as a function taking a Track, so callers can pass it as a lambda.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class RemoveFromQueueHandler(
    private val queueSession: PlaybackSession
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        queueSession.removeFromQueue(track)
    }
}
