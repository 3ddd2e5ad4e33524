/*
 * Gives every row the content type "lyric"; the cast makes any non-LyricLine item throw.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.LyricLine

private class LyricsItemContentType(
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        (items[index] as LyricLine)
        return "lyric"
    }
}
