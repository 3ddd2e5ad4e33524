/*
 * Maps a list index to its item's key through the given function.
 */
package com.velvonor.player.ui

private class ItemKeyLookupAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(p1: Int): Any? = key(items[p1])
}
