/*
 * Looks up the content type of the item at a list index.
 */
package com.velvonor.player.ui

class AssistantItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AssistantChatItem>
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
