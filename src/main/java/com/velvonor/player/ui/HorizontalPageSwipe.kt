package com.velvonor.player.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.LocalReducedMotion
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * Returns the next page reached by a completed horizontal swipe. A finger moving left
 * advances, moving right retreats, and the first or last page never wraps. Either the
 * distance reaching [threshold] or a release velocity in the drag direction reaching
 * [velocityThreshold] is enough.
 */
internal fun swipePageTarget(
    index: Int,
    count: Int,
    distance: Float,
    threshold: Float,
    velocity: Float = 0f,
    velocityThreshold: Float = Float.MAX_VALUE,
): Int? {
    // A zero or negative threshold would let any distance commit, so it never yields a page.
    if (threshold <= 0f) return null
    val distanceReached = kotlin.math.abs(distance) >= threshold
    val flungInDragDirection =
        velocityThreshold > 0f && abs(velocity) >= velocityThreshold && velocity * distance > 0f
    if (!distanceReached && !flungInDragDirection) return null
    // A zero distance counts as moving right and retreats.
    val target = index + if (distance < 0f) 1 else -1
    // Out-of-range targets, including every target when count is zero, give null rather than
    // wrapping.
    return target.takeIf { it in 0 until count }
}

/**
 * Lets the user swipe horizontally between [count] pages. While dragging, the page follows
 * the finger, damped where no neighbouring page exists. Gestures starting in the edge region
 * are left alone. Multi-touch, vertical drags, events consumed by children and page changes
 * abandon the swipe. Reduced motion keeps the page still while dragging.
 */
fun Modifier.horizontalPageSwipe(
    index: Int,
    count: Int,
    enabled: Boolean = true,
    onSelect: (Int) -> Unit,
): Modifier = composed {
    // Read through updated state so the long-lived pointer loop sees the latest index and callback
    // without restarting on each recomposition.
    val currentIndex by rememberUpdatedState(index)
    val select by rememberUpdatedState(onSelect)
    val reduceMotion = LocalReducedMotion.current
    val scope = rememberCoroutineScope()
    // Horizontal offset of the page while it is being dragged.
    val preview = remember { Animatable(0f) }
    val density = LocalDensity.current
    val edgeAllowance = with(density) { 20.dp.toPx() }
    val threshold = with(density) { 28.dp.toPx() }
    val quickSwipeVelocity = with(density) { 450.dp.toPx() }
    // The density values are computed before this return so the remembered state keeps the same
    // call order whether or not the swipe is enabled.
    if (!enabled) return@composed this
    graphicsLayer { translationX = if (reduceMotion) 0f else preview.value }
        .pointerInput(count, edgeAllowance, threshold, quickSwipeVelocity) {
        awaitEachGesture {
            // Accepts a down already consumed by a child so the edge and slop checks still run; a
            // later consumed move still abandons the swipe.
            val first = awaitFirstDown(requireUnconsumed = false)
            if (first.position.x < edgeAllowance) return@awaitEachGesture
            if (first.position.x > size.width - edgeAllowance) return@awaitEachGesture
            var dragged = Offset.Zero
            var claimed = false
            val startIndex = currentIndex
            // Commit distance: 12% of the width, kept between the minimum and twice the minimum.
            val actualThreshold =
                max(threshold, min(size.width * 0.12f, threshold * 2f))
            val velocityTracker = VelocityTracker().apply {
                addPosition(first.uptimeMillis, first.position)
            }
            while (true) {
                val event = awaitPointerEvent()
                if (event.changes.count { it.pressed } > 1) {
                    // More than one finger down: settle the preview and leave the gesture.
                    scope.launch { preview.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                    return@awaitEachGesture
                }
                val pointer = event.changes.firstOrNull { it.id == first.id }
                    ?: run {
                        // The tracked pointer is gone; settle the preview back.
                        scope.launch { preview.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                        return@awaitEachGesture
                    }
                // Checking currentIndex against startIndex stops a gesture begun on one page from
                // selecting relative to a page that has since changed.
                if (pointer.isConsumed || currentIndex != startIndex) {
                    // A child consumed the event or the page changed meanwhile; give up the swipe.
                    scope.launch { preview.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                    return@awaitEachGesture
                }
                velocityTracker.addPosition(pointer.uptimeMillis, pointer.position)
                val delta = pointer.positionChange()
                dragged += delta
                if (pointer.pressed) {
                    if (!claimed) {
                        val slop = viewConfiguration.touchSlop
                        // A mainly vertical drag is left to scrolling.
                        if (abs(dragged.y) > slop && abs(dragged.y) >= abs(dragged.x)) {
                            return@awaitEachGesture
                        }
                        // Claiming needs horizontal travel past the slop and 25% more than
                        // vertical travel; drags in between keep waiting for more movement.
                        if (abs(dragged.x) > slop && abs(dragged.x) > abs(dragged.y) * 1.25f) {
                            // Probes with a threshold of 1 px so only the direction matters: a
                            // drag toward a page that does not exist is dropped before claiming,
                            // leaving the event to others.
                            if (swipePageTarget(startIndex, count, dragged.x, 1f) == null) {
                                return@awaitEachGesture
                            }
                            claimed = true
                        }
                    }
                    if (claimed) {
                        // Once claimed, the swipe consumes every following change.
                        pointer.consume()
                        if (!reduceMotion) {
                            // Follow the finger fully toward an existing page, damped toward a missing one.
                            val hasTarget = (dragged.x < 0f && startIndex < count - 1) ||
                                (dragged.x > 0f && startIndex > 0)
                            val visibleDrag =
                                if (hasTarget) dragged.x else dragged.x * 0.32f
                            scope.launch { preview.snapTo(visibleDrag) }
                        }
                    }
                } else {
                    if (claimed) {
                        pointer.consume()
                        // Commits with the full threshold, or by velocity alone when the release
                        // speed reaches quickSwipeVelocity in the same sign as the drag; a fling
                        // back toward the start returns null.
                        val target = swipePageTarget(
                            startIndex,
                            count,
                            dragged.x,
                            actualThreshold,
                            // A fast fling commits only in the drag direction.
                            velocity = velocityTracker.calculateVelocity().x,
                            velocityThreshold = quickSwipeVelocity,
                        )
                        if (target != null) {
                            // Reset the offset at once for the newly selected page.
                            scope.launch { preview.snapTo(0f) }
                            select(target)
                        } else {
                            scope.launch { preview.animateTo(0f, spring(dampingRatio = 0.82f, stiffness = 400f)) }
                        }
                    }
                    // The gesture ends on release whether or not it was claimed; an unclaimed tap
                    // leaves the preview untouched.
                    return@awaitEachGesture
                }
            }
        }
    }
}
