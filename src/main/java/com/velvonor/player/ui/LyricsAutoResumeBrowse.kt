/*
 * Ends browsing after five seconds, but only if browsing is on and the list is neither dragged nor
 * scrolling when called.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun lyricsAutoResumeBrowse(
    listState: LazyListState,
    browsing: MutableState<Boolean>,
    isDragged: State<Boolean>,
) {
    if (browsing.value && !isDragged.value && !listState.isScrollInProgress) {
        delay(5_000)
        browsing.value = false
    }
}
