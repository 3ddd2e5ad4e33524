/*
 * Scrolls the queue list to the current index.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollQueueToCurrent(
    reducedMotion: Boolean,
    queueListState: LazyListState,
    currentIndex: Int,
) {
    // With reducedMotion set, the list jumps straight to the item; otherwise it animates the
    // scroll.
    if (reducedMotion) {
        queueListState.scrollToItem(currentIndex)
    } else {
        queueListState.animateScrollToItem(currentIndex)
    }
}
