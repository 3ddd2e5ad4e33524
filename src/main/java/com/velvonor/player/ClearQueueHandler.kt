/*
 * Adapts a playback session's queue clearing into a plain no-argument function value.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

internal class ClearQueueHandler(
    private val queueSession: PlaybackSession
) : () -> Unit {
    override fun invoke() {
        queueSession.clearQueue()
    }
}
