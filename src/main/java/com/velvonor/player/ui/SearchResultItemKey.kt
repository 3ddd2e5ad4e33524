/*
 * Maps a list position to its lazy-list key by passing the index and that track to key.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class SearchResultItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(position: Int): Any = key(position, items[position])
}
