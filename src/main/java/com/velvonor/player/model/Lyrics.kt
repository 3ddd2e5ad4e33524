package com.velvonor.player.model

/**
 * One lyric line; timestampMs is null for plain (untimed) lyrics.
 */
data class LyricLine(
    val timestampMs: Long?,
    val text: String,
    val translatedText: String? = null,
)

/**
 * Lyrics of one track. synchronized tells whether the lines carry usable times; offsetMs shifts
 * them when shown; sourceName says where they came from.
 */
data class Lyrics(
    val trackId: String,
    val lines: List<LyricLine>,
    val synchronized: Boolean = lines.any { it.timestampMs != null },
    val cached: Boolean = false,
    val sourceName: String = "",
    val qualityWarning: Boolean = false,
    val generated: Boolean = false,
    val offsetMs: Long = 0,
    val language: String? = null,
)

/**
 * retryable defaults to false, so an unavailable result is final unless its source marks it
 * otherwise.
 */
sealed interface LyricsFetchResult {
    data class Found(val lyrics: Lyrics) : LyricsFetchResult

    data class Unavailable(val message: String, val retryable: Boolean = false) : LyricsFetchResult
}

/**
 * Idle and Loading come before any result; Ready and Unavailable carry what a LyricsFetchResult
 * brought.
 */
sealed interface LyricsUiState {
    data object Idle : LyricsUiState

    data object Loading : LyricsUiState

    data class Ready(val lyrics: Lyrics) : LyricsUiState

    data class Unavailable(val message: String, val retryable: Boolean = false) : LyricsUiState
}
