/*
 * Settles the expansion state at zero velocity, passing the keyboard flag as the immediate
 * argument and reading every State value at call time.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.State

internal suspend fun settleAtRest(
    state: PlayerExpansionState,
    currentExpanded: State<Boolean>,
    currentReducedMotion: State<Boolean>,
    currentKeyboard: State<Boolean>,
) {
    state.settle(
        currentExpanded.value,
        currentReducedMotion.value,
        0f,
        currentKeyboard.value,
    )
}
