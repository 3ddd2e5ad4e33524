/*
 * Wraps the playback session's shuffle start as a function that takes a track list and forwards it
 * unchanged.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.Track

internal class ShufflePlaybackStarter(
    private val queueSession: PlaybackSession
) : (List<Track>) -> Unit {
    override fun invoke(tracks: List<Track>) {
        queueSession.startShufflePlayback(tracks)
    }
}
