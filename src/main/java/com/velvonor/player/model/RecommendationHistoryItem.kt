/*
 * Records one recommended track; album and recommendedAt default to empty and zero.
 */
package com.velvonor.player.model

data class RecommendationHistoryItem(
    val title: String,
    val artist: String,
    val album: String = "",
    val recommendedAt: Long = 0L,
)
