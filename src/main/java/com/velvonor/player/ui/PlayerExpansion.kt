/*
 * Runs the transition between a mini-player and a full-screen player drawn over a background.
 * PlayerExpansionLayout remembers one PlayerExpansionState and provides it, with its drag gesture,
 * through composition locals. The source, artwork, background and player modifiers report their
 * layout coordinates into that state, and every graphicsLayer here reads its fraction. The
 * fraction is moved by state.settle, either when the expanded parameter changes or when a drag
 * ends, where shouldDismissPlayer decides whether to collapse. While the fraction is strictly
 * between 0 and 1 and the state allows it, a separate artwork box flies between the mini and full
 * artwork bounds, and the real full-size artwork is hidden.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.immersivePlayerColors
import com.velvonor.player.model.Track

import kotlinx.coroutines.launch

/**
 * Defaults to null so the expansion modifiers below return their receiver unchanged outside a
 * PlayerExpansionLayout.
 */
private val LocalPlayerExpansion =
    staticCompositionLocalOf<PlayerExpansionState?> { null }
/**
 * Defaults to the empty Modifier, so playerDismissGestureModifier adds no gesture outside a
 * PlayerExpansionLayout.
 */
private val LocalPlayerDismissGesture = staticCompositionLocalOf<Modifier> { Modifier }

/** Drag gesture that dismisses the expanded player. */
@Composable
fun playerDismissGestureModifier(): Modifier = LocalPlayerDismissGesture.current

/** Marks the mini-player surface or artwork whose bounds anchor a transition. */
@Composable
fun Modifier.playerExpansionSource(
    artwork: Boolean = false,
): Modifier {
    val state = LocalPlayerExpansion.current ?: return this
    return onGloballyPositioned { coordinates ->
        if (artwork) state.sourceArtworkCoordinates = coordinates
        else state.sourceCoordinates = coordinates
        // Called on every layout change, so the source bounds follow the mini-player when it moves
        // or resizes.
        state.updateSourceBounds()
    }.graphicsLayer {
        // The mini-player fades out early in the expansion: fully opaque at fraction 0, 0.4 at
        // fraction 0.1, and gone from 1/6 upwards.
        alpha = (1f - state.fraction * 6f).coerceIn(0f, 1f)
    }
}

/** Marks the player artwork whose bounds end the artwork flight; hidden while the flight is drawn. */
@Composable
fun Modifier.playerExpansionArtwork(): Modifier {
    val state = LocalPlayerExpansion.current ?: return this
    // Keyboard navigation disables the artwork flight just like reduced motion.
    val reducedMotion =
        LocalReducedMotion.current || LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // Clears the target coordinates when this artwork leaves composition, so the state does not
    // keep bounds from a detached layout.
    DisposableEffect(state) { onDispose { state.targetArtworkCoordinates = null } }
    return onGloballyPositioned { coordinates ->
        state.targetArtworkCoordinates = coordinates
        state.updateTargetBounds()
    }.graphicsLayer {
        // Uses the same condition as the flight overlay in PlayerExpansionLayout, so the real
        // artwork is hidden only while that overlay can be drawn.
        val flying = !reducedMotion &&
            state.fraction > 0f && state.fraction < 1f && state.canFlyArtwork
        alpha = if (flying && !state.settled) 0f else 1f
    }
}

/**
 * Returns true when the player should collapse, by projecting the release velocity (pixels per
 * second, positive when moving down) into a fraction. For example, fraction 0.9, velocity 2000 and
 * travel 1600 give a projected distance of 398 px, so 0.9 - 0.249 = 0.651 < 0.72, which collapses.
 */
fun shouldDismissPlayer(fraction: Float, velocityPx: Float, travelPx: Float): Boolean {
    // Fraction of the velocity that remains after each millisecond.
    val decelerationRate = 0.995f
    // Distance the fling would still travel, projected from the release velocity.
    val projectedDistance = velocityPx / 1000f * decelerationRate / (1f - decelerationRate)
    // The travel is kept at least 1 px to avoid dividing by zero. An upward fling (negative
    // velocity) raises the projected fraction and keeps the player open.
    return fraction - projectedDistance / travelPx.coerceAtLeast(1f) < 0.72f
}

/** Expands the player from the mini-player bounds to full screen, flying the artwork between both slots. */
@Composable
fun PlayerExpansionLayout(
    expanded: Boolean,
    track: Track?,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    background: @Composable () -> Unit,
    player: @Composable (settled: Boolean) -> Unit,
) {
    val state = remember { PlayerExpansionState() }
    val keyboard = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val reducedMotion = LocalReducedMotion.current || keyboard
    // The pointerInput block below is keyed only on state and is not restarted, so its callbacks
    // read these updated values instead of stale captures.
    val currentReducedMotion by rememberUpdatedState(reducedMotion)
    val currentKeyboard by rememberUpdatedState(keyboard)
    val currentExpanded by rememberUpdatedState(expanded)
    val changeExpansion by rememberUpdatedState(onExpandedChange)
    val scope = rememberCoroutineScope()
    // Keeps the player tree composed until the collapse has finished.
    var mounted by remember { mutableStateOf(expanded) }
    val density = LocalDensity.current
    // Read here in composition because drawBehind cannot read theme values itself.
    val mini = ResonanceColors.canvasElevated
    // Remembered per reducedMotion because that is a plain captured value, while derivedStateOf
    // tracks the fraction reads, so recomposition happens only when the boolean flips.
    val flight by remember(reducedMotion) {
        derivedStateOf {
            !reducedMotion && state.fraction > 0f && state.fraction < 1f && state.canFlyArtwork
        }
    }

    // A change to any key cancels the running settle and starts a new one toward the latest
    // target.
    LaunchedEffect(expanded, reducedMotion, keyboard) {
        if (expanded && !mounted) {
            mounted = true
            // Give the newly mounted player two frames to lay out before animating.
            if (!keyboard) { withFrameNanos {}; withFrameNanos {} }
        }
        // Keyboard mode settles immediately, in addition to counting as reduced motion.
        state.settle(expanded, reducedMotion, immediate = keyboard)
        // Reached only after settle returns, so the player tree stays composed for the whole
        // collapse.
        if (!expanded) mounted = false
    }

    val gesture = Modifier.pointerInput(state) {
        val velocity = VelocityTracker()
        // Accumulates the vertical drag so the velocity tracker sees one continuous position
        // rather than per-event deltas.
        var totalOffset = Offset.Zero
        detectDragGestures(
            orientationLock = Orientation.Vertical,
            onDragStart = { _, change, _ ->
                velocity.resetTracking()
                totalOffset = Offset.Zero
                velocity.addPosition(change.uptimeMillis, totalOffset)
                state.beginDrag()
                scope.launch { stopAnimation(state) }
            },
            onDragEnd = { change ->
                velocity.addPosition(change.uptimeMillis, totalOffset)
                val releaseVelocity = velocity.calculateVelocity().y
                val collapse = shouldDismissPlayer(state.fraction, releaseVelocity, state.travel)
                scope.launch {
                    // The release velocity is passed on only here. The parent is told to collapse
                    // only while it still reports expanded, which avoids a repeated false; its
                    // change then restarts the LaunchedEffect above.
                    state.settle(!collapse, currentReducedMotion, releaseVelocity, immediate = currentKeyboard)
                    if (collapse && currentExpanded) changeExpansion(false)
                }
            },
            onDragCancel = {
                scope.launch {
                    // A cancelled drag returns to whatever expanded state the parent currently
                    // reports.
                    state.settle(currentExpanded, currentReducedMotion, immediate = currentKeyboard)
                }
            },
            onDrag = { change, offset ->
                change.consume()
                totalOffset += Offset(0f, offset.y)
                velocity.addPosition(change.uptimeMillis, totalOffset)
                state.dragBy(offset.y)
            },
        )
    }

    // Descendants of both the background and the player can use the expansion modifiers and the
    // dismiss gesture.
    CompositionLocalProvider(
        LocalPlayerExpansion provides state,
        LocalPlayerDismissGesture provides gesture,
    ) {
        BoxWithConstraints(
            modifier.fillMaxSize(),
        ) {
            val screenWidthPx = with(density) { maxWidth.toPx() }
            val screenHeightPx = with(density) { maxHeight.toPx() }
            val full = Rect(0f, 0f, screenWidthPx, screenHeightPx)
            // With no measured source, a full-width strip over the bottom 10% is used, for example
            // top 1800 on a 2000 px screen.
            val source = state.sourceBounds ?: Rect(
                0f,
                screenHeightPx * 0.90f,
                screenWidthPx,
                screenHeightPx,
            )
            // Travel is the source top but at least half the screen height: a source at 1800 gives
            // 1800, one at 600 gives 1000.
            state.travel = source.top.coerceAtLeast(screenHeightPx * 0.50f)

            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The background recedes slightly while the player expands.
                        val scale = if (reducedMotion) 1f else 1f - (.04f * state.fraction)
                        // At fraction 1 the background is drawn at 96% size.
                        scaleX = scale
                        scaleY = scale
                        shape = RoundedCornerShape(24.dp)
                        // The rounded clip applies only while the player is at least partly open.
                        clip = !reducedMotion && state.fraction > 0f
                    },
            ) {
                // Background coordinates are passed to the state with the source coordinates when
                // it computes source bounds.
                Box(Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
                    state.backgroundCoordinates = coordinates
                    state.updateSourceBounds()
                }) { background() }
            }

            if (mounted && track != null) {
                // Scrim over the background; tapping it collapses the player.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = state.fraction }
                        .background(Color.Black.copy(alpha = .32f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onExpandedChange(false) },
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            val frame = if (reducedMotion) full
                                else androidx.compose.ui.geometry.lerp(source, full, state.fraction)
                            translationX = frame.left
                            translationY = frame.top
                            shape = PlayerClip(
                                frame.width, frame.height,
                                with(density) { 30.dp.toPx() } * (1f - state.fraction),
                            )
                            clip = true
                            // Reduced motion replaces the movement with a cross-fade in place;
                            // otherwise the frame is opaque whenever it has started opening.
                            alpha = if (reducedMotion) state.fraction
                                else if (state.fraction > 0f) 1f else 0f
                        }
                        .testTag("player-expansion").drawBehind {
                            // The surface colour blends from the elevated mini-player colour to
                            // the immersive canvas.
                            drawRect(lerp(mini, immersivePlayerColors.canvas, state.fraction))
                        },
                ) {
                    Box(
                        Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
                            state.playerCoordinates = coordinates
                            // Player coordinates are passed to the state for computing the target
                            // artwork bounds.
                            state.updateTargetBounds()
                        }.graphicsLayer {
                            // Fade the player content in over the first part of the expansion.
                            alpha =
                                if (reducedMotion) 1f else (state.fraction / .65f).coerceIn(0f, 1f)
                        },
                    ) { player(state.settled) }
                }

                if (flight) {
                    // Read only while flight is true, which requires canFlyArtwork.
                    val from = state.sourceArtwork!!
                    val to = state.targetArtwork!!
                    // Laid out at the target size and scaled down, so the artwork content is
                    // composed once at its final size.
                    val sizeDp = with(density) { (to.right - to.left).toDp() }
                    Box(
                        Modifier
                            .size(sizeDp)
                            .then(gesture)
                            .graphicsLayer {
                                // With a 48 px source width, a 240 px target width and fraction
                                // 0.5, the width is 144 and the scale is 0.6.
                                val artwork = lerp(from, to, state.fraction)
                                transformOrigin = TransformOrigin(0f, 0f)
                                translationX = artwork.left
                                translationY = artwork.top
                                // Scale the end-size layout to follow the interpolated bounds.
                                scaleX = artwork.width / to.width
                                scaleY = artwork.height / to.height
                                // The shadow grows from none to 16 dp as the player opens.
                                shadowElevation = with(density) { 16.dp.toPx() } * state.fraction
                                // The radius grows from 9 dp to 14 dp; dividing by the scale keeps
                                // it measured on screen.
                                shape = RoundedCornerShape(
                                    (9f + 5f * state.fraction).dp / scaleX.coerceAtLeast(.01f),
                                )
                                clip = true
                            }
                            .testTag("player-transition-artwork"),
                    ) { AlbumArtwork(track.artworkSeed, Modifier.fillMaxSize(), 0.dp, track.artworkPath,
                        track.sourceUri) }
                }
            }
        }
    }
}
