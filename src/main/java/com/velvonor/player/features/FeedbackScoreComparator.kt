/*
 * Orders song requests by feedback score, highest first, scoring each one against all stored
 * feedback values.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.SongRequest

internal class FeedbackScoreComparator(
    private val feedback: Map<String, RecommendationFeedback>
) : Comparator<SongRequest> {
    /**
     * Scores are compared b-first, so with a=2 and b=5 the result is positive and b sorts ahead.
     */
    override fun compare(a: SongRequest, b: SongRequest): Int =
        RecommendationFeedbackPolicy.score(
            b,
            feedback.values
        ).compareTo(
            RecommendationFeedbackPolicy.score(
                a,
                feedback.values
            )
        )
}
