/*
 * Turns an index into the content type of the item at that position by applying contentType to it.
 */
package com.velvonor.player.ui

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
