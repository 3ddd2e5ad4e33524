/*
 * Turns timed speech-recognition words into lyric lines, either by grouping the words directly or
 * by re-timing an existing lyric text against them. fromWords builds lines from silence gaps, a
 * duration cap, a length cap and sentence punctuation. align reduces both texts to lowercase
 * letters and digits and aligns them character by character with an edit-distance table. Each
 * source line then gets the begin time of the word that holds its first matched character, and
 * whenever matching or ordering is too weak align returns the recognizer's own lines instead.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics

internal object AudioLyricAlignment {
    fun fromWords(words: List<SpeechWord>): List<LyricLine> {
        val lines = mutableListOf<LyricLine>()
        val current = StringBuilder()
        var lineStart = 0L
        var previousEnd = 0L
        fun flush() {
            if (current.isNotBlank()) lines += LyricLine(lineStart, current.toString().trim())
            current.clear()
        }
        for (word in words) {
            val combined = current.toString() + word.text
            // CJK text gets a shorter line limit than Latin text
            val tooLong = if (combined.any { it.code in 0x3400..0x9fff }) 22 else 64
            // A new line starts when the gap since the previous word's end exceeds 900 ms, the
            // line has run past 6 s from its first word, or the text would pass the limit. For
            // example, a word beginning at 5,000 ms after one ending at 4,000 ms starts a new
            // line; this never fires on an empty line.
            val resetBySilence = current.isNotEmpty() &&
                (word.beginMs - previousEnd > 900 || word.beginMs - lineStart > 6_000 || current.length + word.text.length > tooLong)
            if (resetBySilence) flush()
            // Only the first word of a line sets its timestamp, and a space goes only between two
            // ASCII letters, so CJK words join without spaces.
            if (current.isEmpty()) {
                lineStart = word.beginMs
            } else if (current.last().isAsciiLetter() && word.text.firstOrNull()?.isAsciiLetter() == true) {
                current.append(' ')
            }
            current.append(word.text)
            previousEnd = word.endMs
            // Full- or half-width sentence punctuation closes the line right after the word.
            if (word.text.lastOrNull() in listOf('。', '！', '？', '.', '!', '?', ';', '；')) flush()
        }
        // Emits the last partial line.
        flush()
        return lines
    }

    fun align(original: Lyrics?, recognized: SpeechRecognition): List<LyricLine> {
        val source = original?.lines?.filter { it.text.isNotBlank() }.orEmpty()
        // With no usable source text or no recognized words there is nothing to align, so the
        // recognizer's lines are returned.
        if (source.isEmpty() || recognized.words.isEmpty()) return recognized.lines
        val sourceUnits = source.map { it.text.normalizedTimingUnits() }
        val expected = sourceUnits.joinToString("")
        val heardBuilder = StringBuilder()
        val heardTimes = mutableListOf<Long>()
        recognized.words.forEach { word ->
            word.text.normalizedTimingUnits().forEach {
                heardBuilder.append(it)
                // Each heard unit records its word's begin time, so heardTimes stays index-aligned
                // with heard.
                heardTimes += word.beginMs
            }
        }
        val heard = heardBuilder.toString()
        // The moves table takes (expected+1)*(heard+1) bytes, so these caps hold it to about 35
        // million bytes.
        if (expected.isEmpty() || heard.isEmpty() || expected.length > 5_000 || heard.length > 7_000) return recognized.lines
        // Edit-distance table between expected and heard characters; moves: 1 = diagonal, 2 = drop, 3 = insert
        val width = heard.length + 1
        val cost = IntArray(width) { it }
        val moves = ByteArray((expected.length + 1) * width)
        for (i in 1..expected.length) {
            val row = IntArray(width)
            row[0] = i
            for (j in 1..heard.length) {
                val match = cost[j - 1] + if (expected[i - 1] == heard[j - 1]) 0 else 1
                val delete = cost[j] + 1
                val insert = row[j - 1] + 1
                row[j] = minOf(match, delete, insert)
                // On a tie the diagonal wins, then drop, which favours matches.
                moves[i * width + j] = when (row[j]) {
                    match -> 1
                    delete -> 2
                    else -> 3
                }
            }
            // Copies the finished row into cost before the next row reads it.
            for (j in 0..heard.length) cost[j] = row[j]
        }
        // Walk back through the table, recording which heard character each expected character matched
        val expectedToHeard = IntArray(expected.length) { -1 }
        var i = expected.length
        var j = heard.length
        while (i > 0 && j > 0) {
            when (moves[i * width + j].toInt()) {
                1 -> {
                    // A diagonal step over different characters is a substitution and leaves that
                    // unit unmapped.
                    if (expected[i - 1] == heard[j - 1]) expectedToHeard[i - 1] = j - 1
                    i--
                    j--
                }
                2 -> i--
                else -> j--
            }
        }
        val matchedCount = expectedToHeard.count { it >= 0 }
        // Below 70% coverage, for example 69 of 100 units, the whole alignment is rejected.
        if (matchedCount.toDouble() / expected.length < 0.7) return recognized.lines

        var cursor = 0
        val aligned = source.mapIndexed { index, line ->
            val end = cursor + sourceUnits[index].length
            val matches = expectedToHeard.copyOfRange(cursor, end)
            cursor = end
            // The lambda's return exits align, so a line with units but no match, or fewer than
            // half its units matched (3 of 7 needs 4), rejects the whole alignment. A line with no
            // units takes the time of the next matched character, or of the last one.
            val first = if (sourceUnits[index].isEmpty()) {
                // Coverage of at least 70% guarantees some match exists, so last cannot throw
                // here.
                expectedToHeard.drop(cursor).firstOrNull { it >= 0 } ?: expectedToHeard.last { it >= 0 }
            } else {
                matches.firstOrNull { it >= 0 } ?: return recognized.lines
            }
            val quality = matches.count { it >= 0 }
            if (quality < (sourceUnits[index].length + 1) / 2) return recognized.lines
            // The line's time is the begin time of the recognized word holding its first matched
            // unit.
            line.copy(heardTimes[first], line.text, null)
        }
        // Every timestamp comes from heardTimes, so none is null; any out-of-order pair rejects
        // the result.
        return aligned.takeIf { lines -> lines.zipWithNext().all { (a, b) -> a.timestampMs!! <= b.timestampMs!! } }
            ?: recognized.lines
    }

    private fun String.normalizedTimingUnits(): String =
        lowercase().filter { it.isLetterOrDigit() }

    private fun Char.isAsciiLetter(): Boolean = isLetter() && this < '\u0080'
}
