package com.velvonor.player.lyrics

/**
 * Represents a single word in the speech track.
 *
 * @param text The word text.
 * @param beginMs Start timestamp in milliseconds.
 * @param endMs End timestamp in milliseconds.
 */
data class SpeechWord(
    val text: String,
    val beginMs: Long,
    val endMs: Long
)
