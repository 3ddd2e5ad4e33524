package com.velvonor.player.model

/**
 * A fixed playlist ID shared through this constant. Changing it breaks matches against any ID
 * stored earlier.
 */
const val DAILY_PLAYLIST_ID = "resonance-daily-recommendations"

// Pairs each lyric line with the translation at the same index, if any.
fun Lyrics.withTranslation(lines: List<String>, language: String): Lyrics =
    copy(
        lines = this.lines.mapIndexed { index, line ->
            line.copy(translatedText = lines.getOrNull(index))
        },
        language = language,
    )
