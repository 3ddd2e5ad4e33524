/*
 * Pushes each playing flag from the platform into the playback store unchanged, via setPlaying.
 */
package com.velvonor.player

import com.velvonor.player.playback.PlaybackStateStore
import kotlinx.coroutines.flow.FlowCollector

internal class PlayingStateCollector(
    private val playback: PlaybackStateStore,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        playback.setPlaying(value)
    }
}
