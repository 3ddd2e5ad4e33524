/*
 * Lets saving settings be passed wherever a plain (MusicFeatureSettings) -> Unit function is
 * expected, calling the controller on each invoke.
 */
package com.velvonor.player

import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.ui.MusicFeatureController

/** Forwards settings to [MusicFeatureController.save]. */
internal class SaveSettingsAction(
    private val controller: MusicFeatureController,
) : (MusicFeatureSettings) -> Unit {
    override fun invoke(settings: MusicFeatureSettings) = controller.save(settings)
}
