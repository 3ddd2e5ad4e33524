/*
 * Picks the two text lines a floating lyrics view shows for the current track. It falls back to
 * the track title and artist, or to fixed labels, when there is no track, no ready lyrics or no
 * lines.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.durationTextToSeconds

fun floatingLyricLines(
    player: PlayerState,
    state: LyricsUiState,
    settings: MusicFeatureSettings,
    positionMs: Long? = null
): Pair<String, String> {
    val track = player.currentTrack ?: return "Resonance" to ""
    val ready = state as? LyricsUiState.Ready
    val lyrics = ready?.lyrics ?: return track.title to track.artist
    if (lyrics.lines.isEmpty()) return track.title to "纯音乐"
    // Time comes from the explicit position, then the player position, then the converted duration
    // times progress, and the lyrics offset is added last; for example, 180 seconds at progress
    // 0.5 gives 90000 ms before the offset.
    val lyricTimeMs = (positionMs ?: player.positionMs ?: (durationTextToSeconds(track.durationText) * 1000L * player.progress).toLong()) + lyrics.offsetMs
    val highlightIndex = if (lyrics.synchronized) {
        // Highlights the last line stamped at or before that time; untimed lines never match, and
        // a time before the first stamp gives -1, which is clamped to 0.
        lyrics.lines.indexOfLast { (it.timestampMs ?: Long.MAX_VALUE) <= lyricTimeMs }.coerceAtLeast(0)
    } else {
        0
    }
    val line = lyrics.lines.getOrNull(highlightIndex) ?: return track.title to track.artist
    return when (settings.lyricDisplay) {
        // Pairs the current line with the next one, or with an empty string on the last line.
        LyricDisplay.Original -> line.text to lyrics.lines.getOrNull(highlightIndex + 1)?.text.orEmpty()
        LyricDisplay.Translation -> (line.translatedText ?: line.text) to ""
        LyricDisplay.Bilingual -> line.text to line.translatedText.orEmpty()
    }
}
