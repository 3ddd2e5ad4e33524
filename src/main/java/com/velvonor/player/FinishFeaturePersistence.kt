/*
 * Delegates to the feature controller's finishPersistence and suspends until it returns.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

suspend fun finishFeaturePersistence(features: MusicFeatureController) {
    features.finishPersistence()
}
