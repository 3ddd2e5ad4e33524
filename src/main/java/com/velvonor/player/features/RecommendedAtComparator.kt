/*
 * Orders recommendation history items newest first by recommendedAt.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationHistoryItem

internal class RecommendedAtComparator : Comparator<RecommendationHistoryItem> {
    /**
     * Comparing b to a reverses the ascending order of recommendedAt.
     */
    override fun compare(
        a: RecommendationHistoryItem,
        b: RecommendationHistoryItem
    ): Int = b.recommendedAt.compareTo(a.recommendedAt)
}
