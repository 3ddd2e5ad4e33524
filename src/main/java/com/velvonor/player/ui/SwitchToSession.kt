/*
 * Switches the assistant to an existing session, identified only by its id.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AssistantSession
import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun switchToSession(assistant: MusicAssistantServices, session: AssistantSession) = assistant.switchSession(session.id)
