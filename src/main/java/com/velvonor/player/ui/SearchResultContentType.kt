package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class SearchResultContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * Indexing still throws on a bad position before returning null.
     */
    override fun invoke(position: Int): Any? {
        items[position]
        // Search results carry no content type.
        return null
    }
}
