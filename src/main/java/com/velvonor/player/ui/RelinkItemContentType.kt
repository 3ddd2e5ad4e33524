/*
 * Adapts a per-item content-type function into a lookup by index over a fixed match list.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AudioRelinkMatch

class RelinkItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<AudioRelinkMatch>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
