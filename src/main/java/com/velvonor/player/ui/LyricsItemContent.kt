/*
 * Renders one lyric line of a lazy list as a LyricRow, tying its click to a seek and its emphasis
 * to distance from the active line. Clicking a timestamped line of synchronized lyrics leaves
 * browsing, asks the list to follow playback again, and seeks to a fraction of the track.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics

internal class LyricsItemContent(
    private val items: List<Any>,
    private val activeIndex: Int,
    private val lyrics: Lyrics,
    private val stage: Boolean,
    private val lyricStyle: TextStyle,
    private val translationStyle: TextStyle,
    private val browsing: MutableState<Boolean>,
    private val followRequest: MutableState<Int>,
    private val onSeek: (Float) -> Unit,
    private val durationMs: Long,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Unchecked cast: the item at any index passed here must be a LyricLine, or a
        // ClassCastException is thrown.
        val line = items[index] as LyricLine
        val isActive = index == activeIndex
        val synchronized = lyrics.synchronized
        LyricRow(
            line = line,
            isActive = isActive,
            synchronized = synchronized,
            lyricStyle = lyricStyle,
            translationStyle = translationStyle,
            onClick =
                line.timestampMs
                    ?.takeIf { lyrics.synchronized }
                    ?.let { timestamp ->
                        {
                            browsing.value = false
                            followRequest.value += 1
                            // Fraction = (timestamp minus offset, floored at 0) / duration,
                            // clamped to 0..1; e.g. timestamp 30000, offset 500, duration 59000
                            // gives 0.5.
                            onSeek(
                                ((timestamp - lyrics.offsetMs).coerceAtLeast(0).toFloat() / durationMs)
                                    .coerceIn(0f, 1f),
                            )
                        }
                    },
            modifier =
                Modifier
                    .testTag("lyric-line-$index")
                    .semantics { selected = isActive },
            distanceFromActive =
                if (stage && lyrics.synchronized && !browsing.value && activeIndex >= 0) {
                    // Nonzero only in stage mode while following synchronized lyrics with an
                    // active line; e.g. index 7, active 4 gives 3.
                    kotlin.math.abs(index - activeIndex)
                } else {
                    0
                },
        )
    }
}
