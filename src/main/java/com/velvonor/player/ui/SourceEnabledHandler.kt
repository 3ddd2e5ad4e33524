/*
 * Builds a Boolean callback whose every call hands setSourceEnabled, with that value, to the
 * controller's launch.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.platform.MusicAssistantServices

internal fun sourceEnabledHandler(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    source: MusicSourceInfo,
): (Boolean) -> Unit = { enabled ->
    feature.launch { setSourceEnabled(assistant, source, enabled) }
}
