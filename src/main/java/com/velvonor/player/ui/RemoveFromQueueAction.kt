/*
 * Callback with no arguments that hands its stored track to the remove-from-queue handler.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class RemoveFromQueueAction(
    private val onRemoveFromQueue: (Track) -> Unit,
    private val item: Track,
) : () -> Unit {
    override fun invoke(): Unit {
        onRemoveFromQueue(item)
    }
}
