/*
 * Turns an index into a key by applying key to the item at that position.
 */
package com.velvonor.player.ui

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
