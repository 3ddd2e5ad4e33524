/*
 * Wraps the session's playNext as a (Track) -> Unit function value.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class PlayNextHandler(
    private val queueSession: PlaybackSession,
) : (Track) -> Unit {
    override fun invoke(track: Track) = queueSession.playNext(track)
}
