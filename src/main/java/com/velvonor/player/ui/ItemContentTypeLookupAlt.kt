/*
 * Maps a list index to its item's content type through the given function.
 */
package com.velvonor.player.ui

private class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
