/*
 * Sends chat text and images, then reloads the feature and notifies the tutorial if one exists.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.AiImage
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.tutorial.TutorialCompletion

internal suspend fun sendChat(assistant: MusicAssistantServices, text: String, attachments: List<AiImage>, feature: MusicFeatureController, tutorial: TutorialController?) {
    assistant.chat(text, attachments)
    // Reached only after chat completes without throwing.
    feature.onReload()
    tutorial?.event(TutorialCompletion.ChatSent)
}
