/*
 * Finds tracks that can no longer be read and records how many there are. If any exist, it asks
 * for a relink directory and stores the matches found against it. The scanning flag is cleared on
 * every exit path.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.AudioRelinkSession
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.Track
import com.velvonor.player.model.matchAudioRelinks
import com.velvonor.player.platform.LibraryServices

internal suspend fun scanAudioRelinks(
    feature: MusicFeatureController,
    tracks: List<Track>,
    missingCount: MutableState<Int>,
    matches: MutableState<List<AudioRelinkMatch>?>,
    scanning: MutableState<Boolean>,
) {
    try {
        val session = AudioRelinkSession(feature.services as LibraryServices)
        val missing = session.missing(tracks)
        missingCount.value = missing.size
        if (missing.isEmpty()) {
            feature.message = "当前曲目均可读取"
            // When nothing is missing, no directory is requested and matches keep their previous
            // value.
            return
        }
        // A null directory result ends the scan and leaves matches unchanged.
        val candidates = feature.services.chooseRelinkDirectory() ?: return
        matches.value = matchAudioRelinks(missing, candidates)
    } finally {
        scanning.value = false
    }
}
