package com.velvonor.player.ui

import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

/**
 * Forwards the draft unchanged; any trimming or empty-value handling belongs to the caller.
 */
private suspend fun saveComment(assistant: MusicAssistantServices, track: Track, value: String) {
    assistant.saveRecommendationComment(track, value)
}
