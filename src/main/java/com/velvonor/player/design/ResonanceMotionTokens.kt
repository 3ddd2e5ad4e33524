/*
 * Shared animation timings, easings and specs for Compose transitions. Every page and detail slide
 * spec, including the spring-named ones, is one and the same tween, and page fades reuse its
 * duration and easing.
 */
package com.velvonor.player.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

object ResonanceMotionTokens {
    /** 120ms press feedback. */
    const val PressDuration = 120

    /** 160ms state changes. */
    const val StateDuration = 160

    /** 220ms tab switches. */
    const val TabDuration = 220

    /** 90ms for reduced motion fallback. */
    const val ReducedDuration = 90

    /**
     * Ease-out curve: steep at the start, flattening toward the end.
     */
    val exitEasing = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

    // Page / detail transition tokens
    const val PageDuration = 280
    val pageEasing = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)
    val pageTravel: Dp = 12.dp

    val pageSlideSpec: FiniteAnimationSpec<IntOffset> =
        tween(durationMillis = PageDuration, easing = pageEasing)

    /**
     * Alias of pageSlideSpec, so editing PageDuration or pageEasing retimes detail slides, page
     * slides and page fades together.
     */
    val detailSlideSpec: FiniteAnimationSpec<IntOffset> = pageSlideSpec

    /**
     * Despite the name this is the same tween as detailSlideSpec, not a spring.
     */
    val detailSlideSpring: FiniteAnimationSpec<IntOffset> = detailSlideSpec

    /**
     * A non-bouncy spring has no fixed duration; its length depends on distance and velocity.
     */
    val playerSpec: FiniteAnimationSpec<Float> =
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)

    /**
     * Lower stiffness than playerSpec makes this settle more slowly, still without overshoot.
     */
    val selectionBounceSpec: FiniteAnimationSpec<Float> =
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow)

    /**
     * Likewise a tween, identical to pageSlideSpec.
     */
    val pageSlideSpring: FiniteAnimationSpec<IntOffset> = pageSlideSpec

    val pageFadeInSpec: FiniteAnimationSpec<Float> =
        tween(durationMillis = PageDuration, easing = pageEasing)

    val pageFadeOutSpec: FiniteAnimationSpec<Float> =
        tween(durationMillis = PageDuration, easing = pageEasing)
}
