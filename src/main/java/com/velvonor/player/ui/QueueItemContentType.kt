/*
 * Returns one fixed content type for every index.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

private class QueueItemContentType(
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The cast throws if the item at index is not a Track.
        val track = items[index] as Track
        return "queue-track"
    }
}
