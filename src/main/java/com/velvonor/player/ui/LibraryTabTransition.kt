package com.velvonor.player.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceMotionTokens

/**
 * Directional page transition between values of [target].
 * [direction] gives the sign of the slide for a change from the previous to the new value: a positive sign
 * slides the arriving page in from the right, a negative sign from the left.
 *
 * Pages that are not the current [target] stay laid out but are made inert: they cannot take focus, expose no
 * semantics and swallow pointer input. With [immediate], reduced motion or keyboard input the pages switch
 * with no animation.
 */
@Composable
fun <T> ContinuousPageTransition(
    target: T,
    modifier: Modifier = Modifier,
    immediate: Boolean = false,
    direction: (previous: T, target: T) -> Int,
    content: @Composable (T) -> Unit,
) {
    // Keyboard input mode is treated like reduced motion, so pages switch without sliding.
    val reducedMotion = immediate || LocalReducedMotion.current ||
        LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val pageTravelPx = with(LocalDensity.current) { ResonanceMotionTokens.pageTravel.roundToPx() }
    AnimatedContent(
        targetState = target,
        modifier = modifier.clipToBounds(),
        transitionSpec = {
            if (reducedMotion) {
                EnterTransition.None togetherWith ExitTransition.None using null
            } else {
                // The offset is sign times a fixed travel, not the page width: 1 enters from
                // +pageTravelPx and exits to -pageTravelPx, 0 gives a pure fade.
                val sign = direction(initialState, targetState)
                // Arriving and departing pages slide in opposite directions while fading in and out.
                (slideInHorizontally(ResonanceMotionTokens.pageSlideSpec) { fullWidth -> sign * pageTravelPx } +
                    fadeIn(ResonanceMotionTokens.pageFadeInSpec)) togetherWith
                    (slideOutHorizontally(ResonanceMotionTokens.pageSlideSpec) { fullWidth -> -sign * pageTravelPx } +
                        fadeOut(ResonanceMotionTokens.pageFadeOutSpec)) using null
            }
        },
        label = "continuousPage",
    ) { page ->
        val active = page == target
        // A departing page stays composed during the exit, so focus is blocked there to keep
        // keyboard focus off it.
        val presentationModifier = Modifier.fillMaxSize().focusProperties { canFocus = active }
        Box(
            modifier = presentationModifier.then(
                if (active) {
                    Modifier
                } else {
                    // An empty block hides the whole inactive subtree from accessibility services.
                    Modifier.clearAndSetSemantics { }
                },
            ).pointerInput(active) {
                // An active page installs no handler, so its input reaches children unchanged.
                if (!active) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass reaches this box before its children, so an
                            // outgoing page's controls never receive taps while it animates out.
                            // The loop ends only when the pointerInput key changes and the block
                            // restarts.
                            awaitPointerEvent(PointerEventPass.Initial)
                                .changes
                                .forEach(PointerInputChange::consume)
                        }
                    }
                }
            },
        ) {
            content(page)
        }
    }
}

@Composable
fun LibraryTabTransition(
    index: Int,
    content: @Composable (Int) -> Unit,
) {
    ContinuousPageTransition(
        target = index,
        modifier = Modifier.fillMaxSize(),
        direction = { previous, target -> if (target >= previous) 1 else -1 },
        content = content,
    )
}
