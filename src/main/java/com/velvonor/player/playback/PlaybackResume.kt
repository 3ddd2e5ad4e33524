/*
 * Pairs a saved playback snapshot with flags for playing and attached state.
 */
package com.velvonor.player.playback

data class PlaybackResume(
    val snapshot: PlaybackSnapshot,
    val isPlaying: Boolean = false,
    val attached: Boolean = false,
)
