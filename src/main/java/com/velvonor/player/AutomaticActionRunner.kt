/*
 * Runs an optional assistant action through the feature controller and turns any failure into a
 * user message. Afterwards it acknowledges the action id, whether the action succeeded or failed.
 */
package com.velvonor.player

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun runAutomaticAction(
    automaticAction: AssistantAction?,
    features: MusicFeatureController,
    services: PlatformServices,
) {
    val action = automaticAction ?: return
    try {
        features.onAction(action)
    } catch (error: Exception) {
        // Only the message is shown; the exception is not rethrown.
        features.message = "操作未完成：${error.message}"
    } finally {
        // Acknowledge the action even if the coroutine was cancelled.
        withContext(NonCancellable) {
            services.musicAssistant?.acknowledgeAction(action.id)
        }
    }
}
