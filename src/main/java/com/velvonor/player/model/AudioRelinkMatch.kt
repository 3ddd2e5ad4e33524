/*
 * Pairs a track with a single candidate file that has been matched to it.
 */
package com.velvonor.player.model

data class AudioRelinkMatch(
    val track: Track,
    val candidate: AudioRelinkCandidate
)
