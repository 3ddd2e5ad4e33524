package com.velvonor.player.ui

import com.velvonor.player.model.Track

/** Resolves the lazy-list content type for the recommendation at the given index. */
class RecommendationItemContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null result is passed through as the content type rather
     * than replaced.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
