/*
 * Converts role/content maps into AssistantMessage values and hands them to the music assistant
 * for text completion.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AssistantMessage

/**
 * getValue throws if a map lacks "role" or "content".
 */
internal suspend fun deepSeekComplete(
    services: DesktopPlatformServices,
    messages: List<Map<String, String>>,
    maxTokens: Int,
): String = services.musicAssistant.completeText(
    messages.map { AssistantMessage(it.getValue("role"), it.getValue("content")) },
    maxTokens,
)
