/*
 * Turns a source on or off by passing its id and the flag to enableSource.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun setSourceEnabled(
    assistant: MusicAssistantServices,
    source: MusicSourceInfo,
    enabled: Boolean,
) = assistant.enableSource(source.id, enabled)
