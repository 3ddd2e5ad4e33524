/*
 * Turns an index into a key by giving the key function that index and the item stored there.
 */
package com.velvonor.player.ui

private class ScreenshotImportItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
