/*
 * Stops the animation held by the shared expansion state.
 */
package com.velvonor.player.ui

internal suspend fun stopAnimation(state: PlayerExpansionState) {
    state.animation.stop()
}
