/*
 * Adapts a per-playlist key function to index form by applying it to items[index], so each key is
 * non-null.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Playlist

private class PlaylistItemKey(
    private val key: (Playlist) -> Any,
    private val items: List<Playlist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
