package com.velvonor.player.ui

import androidx.compose.runtime.State

internal suspend fun endGesture(
    state: PlayerExpansionState,
    close: Boolean,
    velocity: Float,
    reducedMotionValue: () -> Boolean,
    keyboardVisibleValue: () -> Boolean,
    currentExpanded: () -> Boolean,
    expansionChanged: State<(Boolean) -> Unit>,
) {
    // The drag is ended first, before either branch hands off or settles.
    state.endDrag()
    // The gesture asks for the opposite of the current state: hand off to the expansion callback.
    if (!close != currentExpanded()) {
        // The release velocity is sign-flipped and scaled by travel, and stored before the
        // callback runs so it is already in place when the callback reacts.
        state.releaseVelocity = -velocity / state.travel
        expansionChanged.value(!close)
    } else {
        // State is unchanged, so it springs back to the current expansion.
        state.settle(
            expanded = currentExpanded(),
            reducedMotion = reducedMotionValue(),
            velocity = -velocity / state.travel,
            immediate = keyboardVisibleValue()
        )
    }
}
