/*
 * Maps a list index to the key of that item.
 */
package com.velvonor.player.ui

class AssistantItemKey(
    private val key: (Any?) -> Any,
    private val items: List<AssistantChatItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
