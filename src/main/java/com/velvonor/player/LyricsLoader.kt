/*
 * Loads lyrics once for the track the player state holds when run is called.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.LyricsSession
import com.velvonor.player.model.PlayerState

internal class LyricsLoader(
    private val lyricSession: LyricsSession,
    private val playerState: MutableState<PlayerState>,
) {
    suspend fun run() {
        // A null track is passed on as is, and later track changes are not followed.
        lyricSession.load(playerState.value.currentTrack)
    }
}
