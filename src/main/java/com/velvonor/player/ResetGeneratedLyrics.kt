/*
 * Cancels text lyrics, clears the generated lyrics, then asks the controller to reload them.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

suspend fun resetGeneratedLyrics(features: MusicFeatureController) {
    features.cancelTextLyrics()
    features.generatedLyrics = null
    features.reloadGeneratedLyrics()
}
