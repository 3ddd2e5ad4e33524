/*
 * Wraps the feature controller's floating-lyrics toggle as a no-argument function value.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

internal class ToggleFloatingLyricsAction(
    private val features: MusicFeatureController
) : () -> Unit {
    override fun invoke() {
        features.toggleFloatingLyrics()
    }
}
