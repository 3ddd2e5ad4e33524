/*
 * When the Compose effect is disposed, clears the state's target artwork and its coordinates.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.DisposableEffectResult

class PlayerExpansionArtworkDisposable(
    private val state: PlayerExpansionState,
) : DisposableEffectResult {
    override fun dispose() {
        state.targetArtwork = null
        state.targetArtworkCoordinates = null
    }
}
