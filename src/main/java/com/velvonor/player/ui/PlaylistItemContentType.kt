/*
 * Adapts a per-playlist contentType function to the index form a lazy grid uses, by applying it to
 * items[index].
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Playlist

private class PlaylistItemContentType(
    private val contentType: (Playlist) -> Any?,
    private val items: List<Playlist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
