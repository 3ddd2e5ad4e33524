/*
 * Wraps a playback session so callers close it by invoking this.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession

internal class PlaybackSessionCloseRef(
    private val session: PlaybackSession
) {
    operator fun invoke() {
        session.close()
    }
}
