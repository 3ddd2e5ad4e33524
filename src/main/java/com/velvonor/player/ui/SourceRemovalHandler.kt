/*
 * Builds a no-argument callback whose every call hands removal of the captured source to the
 * controller's launch.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.platform.MusicAssistantServices

internal fun sourceRemovalHandler(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    source: MusicSourceInfo,
): () -> Unit = {
    feature.launch { removeSourceEntry(assistant, source) }
}
