/*
 * Creates a new session through the given assistant services and returns its result.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun createSessionFromHeader(assistant: MusicAssistantServices) = assistant.createSession()
