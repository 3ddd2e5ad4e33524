/*
 * Turns an index-and-track key function into an index-only key lookup for lazy lists.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

class LibraryDetailKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
