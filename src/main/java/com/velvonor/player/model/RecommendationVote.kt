/*
 * Three vote states for feedback; Neutral is the default vote in RecommendationFeedback.
 */
package com.velvonor.player.model

enum class RecommendationVote {
    Neutral,
    Like,
    Dislike,
}
