/*
 * Removes a source from the assistant by its id and returns whatever removeSource returns.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun removeSourceEntry(
    assistant: MusicAssistantServices,
    source: MusicSourceInfo,
) = assistant.removeSource(source.id)
