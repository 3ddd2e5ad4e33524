/*
 * Checks that AudioLyricAlignment.align gives untimed lyric lines the times of recognized words.
 * Each word is one character, 250 ms long and starting 300 ms after the previous one, beginning at
 * 1000 and at 5000. The first line takes the start of its first word, 1000, the last line takes
 * 5000, and the symbols-only line between them takes the next line's start, 5000.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import kotlin.test.Test
import kotlin.test.assertEquals

class AudioLyricAlignmentTest {
    @Test
    fun knownLyricsTakeTheHeardTimesAndALineOfOnlySymbolsTakesTheNextOne() {
        val words = "故事的小黄花".mapIndexed { i, c -> SpeechWord("$c", 1_000L + i * 300, 1_250L + i * 300) } +
            "从出生那年就飘着".mapIndexed { i, c -> SpeechWord("$c", 5_000L + i * 300, 5_250L + i * 300) }
        val recognized = SpeechRecognition(AudioLyricAlignment.fromWords(words), words, 8)
        val original = Lyrics("t1", listOf("故事的小黄花", "……", "从出生那年就飘着").map { LyricLine(null, it) })
        assertEquals(
            listOf(LyricLine(1_000, "故事的小黄花"), LyricLine(5_000, "……"), LyricLine(5_000, "从出生那年就飘着")),
            AudioLyricAlignment.align(original, recognized),
        )
    }
}
