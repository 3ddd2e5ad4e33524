/*
 * Adapts a per-playlist span function to the index form a lazy grid's span callback takes, by
 * looking up items[index].
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.velvonor.player.model.Playlist

private class PlaylistItemSpan(
    private val span: (LazyGridItemSpanScope, Playlist) -> GridItemSpan,
    private val items: List<Playlist>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope passes through unchanged, so span can read grid values such as maxLineSpan. An
     * index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
