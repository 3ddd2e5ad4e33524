/*
 * Records a vote and comment on one track; defaults mean a neutral vote, empty text and a zero
 * timestamp.
 */
package com.velvonor.player.model

data class RecommendationFeedback(
    val title: String,
    val artist: String,
    val album: String = "",
    val vote: RecommendationVote = RecommendationVote.Neutral,
    val comment: String = "",
    val updatedAt: Long = 0L,
)
