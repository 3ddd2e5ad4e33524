/*
 * Suspends while the lyrics session loads lyrics for the given track.
 */
package com.velvonor.player

import com.velvonor.player.application.LyricsSession
import com.velvonor.player.model.Track

internal suspend fun loadLyrics(
    lyricSession: LyricsSession,
    track: Track
) {
    lyricSession.load(track, true)
}
