/*
 * Adapts an (index, item) key function to an index-only one by looking up the item.
 */
package com.velvonor.player.ui

private class LyricsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
