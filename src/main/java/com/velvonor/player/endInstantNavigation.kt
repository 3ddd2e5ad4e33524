/*
 * Waits 400 ms and then turns instant navigation off; if it is already off, it returns at once.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController
import kotlinx.coroutines.delay

suspend fun endInstantNavigation(features: MusicFeatureController) {
    if (features.instantNavigation) {
        delay(400)
        features.instantNavigation = false
    }
}
