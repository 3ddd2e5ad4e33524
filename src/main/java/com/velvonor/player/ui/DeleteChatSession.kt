/*
 * Deletes a chat session by passing only its id to the assistant services.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantSession
import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun deleteChatSession(assistant: MusicAssistantServices, session: AssistantSession) = assistant.deleteSession(session.id)
