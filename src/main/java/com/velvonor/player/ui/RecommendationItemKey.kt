package com.velvonor.player.ui

import com.velvonor.player.model.Track

/** Resolves the lazy-list key for the recommendation at the given index. */
class RecommendationItemKey(
    private val key: (Track) -> Any,
    private val items: List<Track>
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws; the same list must back the item count
     * so each index maps to one stable key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
