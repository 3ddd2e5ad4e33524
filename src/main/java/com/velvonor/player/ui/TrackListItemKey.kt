/*
 * Builds each row's key by calling key with the index and items[index].
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class TrackListItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
