/*
 * Callback with no arguments that asks to move the item at index to index plus one.
 */
package com.velvonor.player.ui

private class MoveDownAction(
    private val onMoveInQueueOrder: (Int, Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        onMoveInQueueOrder(index, index + 1)
    }
}
