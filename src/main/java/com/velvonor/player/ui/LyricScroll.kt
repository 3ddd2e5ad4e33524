package com.velvonor.player.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

import com.velvonor.player.design.ResonanceMotionTokens
import com.velvonor.player.model.LyricLine

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull

import kotlin.math.abs

/**
 * Creates a list state that is stable for one lyrics document. A new track or
 * a changed set of lines produces a fresh state, so the new document does not
 * inherit the previous scroll position.
 */
@Composable
internal fun rememberLyricListState(
    trackId: String,
    lines: List<LyricLine>,
    initialIndex: Int,
): LazyListState {
    // Lines are compared by timestamp and text, so an equal document rebuilt as a new list keeps
    // the existing scroll state.
    val lineIdentity = remember(lines) {
        lines.map { line -> line.timestampMs to line.text }
    }
    return remember(trackId, lineIdentity) {
        LazyListState(firstVisibleItemIndex = initialIndex.coerceAtLeast(0))
    }
}

internal fun lyricCenterOffset(
    itemSize: Int,
    viewportStart: Int,
    viewportEnd: Int,
): Int = viewportStart + ((viewportEnd - viewportStart) - itemSize).coerceAtLeast(0) / 2

/**
 * Centers one lyric row inside the viewport it actually occupies, using the
 * viewport's start and end offsets rather than half the list height.
 */
internal suspend fun LazyListState.centerLyric(index: Int, animated: Boolean) {
    // Out-of-range indices, including any index while the list is empty, leave the scroll position
    // unchanged.
    if (index !in 0 until layoutInfo.totalItemsCount) return

    // Lazy layouts retain only nearby items. If the target row is not visible,
    // first bring it into composition; otherwise `visibleItemsInfo` would not
    // contain it.
    if (layoutInfo.visibleItemsInfo.none { item -> item.index == index }) {
        // Before the target is laid out its size is unknown, so the first visible row's size
        // serves as an estimate, or zero when nothing is visible.
        val knownSize = layoutInfo.visibleItemsInfo.firstOrNull()?.size ?: 0
        val temporaryOffset = -lyricCenterOffset(
            itemSize = knownSize,
            viewportStart = layoutInfo.viewportStartOffset,
            viewportEnd = layoutInfo.viewportEndOffset,
        )
        if (animated) {
            animateScrollToItem(index = index, scrollOffset = temporaryOffset)
        } else {
            scrollToItem(index = index, scrollOffset = temporaryOffset)
        }
    }

    val layout = layoutInfo
    val target = layout.visibleItemsInfo.firstOrNull { item -> item.index == index } ?: return
    val centeredOffset = lyricCenterOffset(
        itemSize = target.size,
        viewportStart = layout.viewportStartOffset,
        viewportEnd = layout.viewportEndOffset,
    )
    // Positive delta means the row sits below its centered position, so scrolling forward by delta
    // moves it up into place.
    val delta = (target.offset - centeredOffset).toFloat()
    // Offsets within one pixel are left alone so rounding does not start a scroll that changes
    // nothing.
    if (abs(delta) <= 1f) return

    if (animated) {
        animateScrollBy(delta, ResonanceMotionTokens.playerSpec)
    } else {
        scrollBy(delta)
    }
}

@Composable
internal fun FollowLyric(
    listState: LazyListState,
    targetIndex: Int,
    enabled: Boolean,
    reducedMotion: Boolean,
    layoutKey: Any?,
    request: Int = 0,
) {
    var hasPositionedForTrack by remember(listState) { mutableStateOf(false) }

    LaunchedEffect(
        listState,
        targetIndex,
        enabled,
        reducedMotion,
        layoutKey,
        request,
    ) {
        if (!enabled || targetIndex < 0) return@LaunchedEffect

        // Wait until at least one measurement pass has happened. After that,
        // wait for a layout snapshot containing the target row; viewport and
        // row geometry can change without targetIndex changing, so an
        // index-only key is insufficient.
        withFrameNanos { }
        snapshotFlow {
            val layout = listState.layoutInfo
            // A zero-height viewport means no real measurement yet, so centering would be computed
            // against an empty area.
            val hasViewport = layout.viewportSize.height != 0
            val hasTarget = targetIndex < layout.totalItemsCount
            if (!hasViewport || !hasTarget) {
                return@snapshotFlow null
            }
            val activeItem = layout.visibleItemsInfo.firstOrNull { item ->
                item.index == targetIndex
            }
            // Any change in these values, such as an inset, rotation or the target row's measured
            // size, emits a new key and re-centers. A size of -1 marks a target that is not yet
            // visible.
            listOf(
                layout.viewportStartOffset,
                layout.viewportEndOffset,
                layout.viewportSize.width,
                activeItem?.size ?: -1,
            )
        }
            .filterNotNull()
            .distinctUntilChanged()
            .collectLatest {
                // The first positioning after a list state is created always jumps, so a new track
                // opens already centered instead of sliding from the top.
                val animated = hasPositionedForTrack && !reducedMotion
                hasPositionedForTrack = true
                listState.centerLyric(targetIndex, animated)
            }
    }
}
