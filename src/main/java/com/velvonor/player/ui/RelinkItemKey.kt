/*
 * Adapts a per-item key function into a lookup by index over the given match list.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AudioRelinkMatch

class RelinkItemKey(
    private val key: (Any) -> Any,
    private val items: List<AudioRelinkMatch>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
