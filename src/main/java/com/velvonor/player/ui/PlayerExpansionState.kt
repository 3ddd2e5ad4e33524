/*
 * Tracks how far a player is expanded, from 0 (collapsed) to 1 (expanded). A drag value, when
 * present, overrides an Animatable. Call beginDrag, then dragBy for each drag step, then endDrag
 * or settle; settle moves the drag value into the animation and animates to an end state. The
 * update methods measure layout rectangles so that canFlyArtwork can report whether both artwork
 * rectangles are usable.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import com.velvonor.player.design.ResonanceMotionTokens
import kotlin.ranges.coerceIn

@Stable
class PlayerExpansionState {
    val animation: Animatable<Float, AnimationVector1D> = Animatable(0f)
    var releaseVelocity: Float? = null
    /**
     * Velocity of the running settle animation, recorded each frame, so that a settle which
     * interrupts it keeps its momentum; it is reset to 0 when an animation finishes or snaps.
     */
    private var carriedVelocity = 0f
    val fraction: Float
        get() = (dragFraction ?: animation.value).coerceIn(0f, 1f)
    /**
     * Non-null only from beginDrag until endDrag; while it is set, fraction ignores the animation.
     */
    private var dragFraction by mutableStateOf<Float?>(null)
    var settled by mutableStateOf(false)
    var backgroundCoordinates: LayoutCoordinates? = null
    var playerCoordinates: LayoutCoordinates? = null
    var sourceCoordinates: LayoutCoordinates? = null
    var sourceArtworkCoordinates: LayoutCoordinates? = null
    var targetArtworkCoordinates: LayoutCoordinates? = null
    var sourceBounds by mutableStateOf<Rect?>(null)
    var sourceArtwork by mutableStateOf<Rect?>(null)
    var targetArtwork by mutableStateOf<Rect?>(null)
    /**
     * Drag distance that equals a full expansion; dragBy divides by it.
     */
    var travel = 1f

    val canFlyArtwork: Boolean
        get() = sourceArtwork?.let { it.width > 0f && it.height > 0f } == true &&
            targetArtwork?.let { it.width > 0f && it.height > 0f } == true

    fun updateSourceBounds() {
        // Source rectangles are measured in the background's space, and detached sources keep
        // their earlier values.
        val root = backgroundCoordinates?.takeIf { it.isAttached } ?: return
        sourceCoordinates?.takeIf { it.isAttached }?.let { sourceBounds = root.localBoundingBoxOf(it, false) }
        sourceArtworkCoordinates?.takeIf { it.isAttached }?.let { sourceArtwork = root.localBoundingBoxOf(it, false) }
    }

    fun updateTargetBounds() {
        val root = playerCoordinates?.takeIf { it.isAttached } ?: return
        targetArtworkCoordinates?.takeIf { it.isAttached }?.let { targetArtwork = root.localBoundingBoxOf(it, false) }
    }

    fun beginDrag() {
        // Starts from the current fraction, so a drag that catches a moving animation does not
        // jump.
        dragFraction = fraction
        settled = false
    }

    // The drag distance is scaled by travel to turn it into a fraction of the full expansion.
    fun dragBy(delta: Float) {
        // Example: travel 800, fraction 0.5 and delta -200 give 0.75.
        dragFraction = ((dragFraction ?: animation.value) - delta / travel).coerceIn(0f, 1f)
    }

    suspend fun endDrag() {
        if (dragFraction != null) {
            // Moves the released drag value into the animation so that the settle starts from
            // there.
            animation.snapTo(fraction)
            dragFraction = null
        }
    }

    suspend fun settle(
        expanded: Boolean,
        reducedMotion: Boolean,
        velocity: Float? = releaseVelocity,
        immediate: Boolean = false,
    ) {
        // The default velocity argument was already read, so the release velocity is used once.
        releaseVelocity = null
        settled = false
        endDrag()
        val target = if (expanded) 1f else 0f
        if (immediate) {
            animation.snapTo(target)
            carriedVelocity = 0f
        } else {
            // Reduced motion starts from rest; otherwise the given velocity is used, or else the
            // velocity carried from an interrupted animation.
            val first = if (reducedMotion) 0f else velocity ?: carriedVelocity
            animation.animateTo(
                targetValue = target,
                animationSpec = if (reducedMotion) tween(90) else ResonanceMotionTokens.playerSpec,
                initialVelocity = first,
            ) { carriedVelocity = this.velocity }
            carriedVelocity = 0f
        }
        // Becomes true only when an expand finishes; if the animation is cancelled, the exception
        // skips this line and settled stays false.
        settled = expanded
    }
}
