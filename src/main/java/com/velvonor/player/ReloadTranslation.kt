/*
 * Asks the feature controller to reload the translation.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

suspend fun reloadTranslation(features: MusicFeatureController) {
    features.reloadTranslation()
}
