/*
 * Loads the feature settings, then migrates a configured legacy configuration into a DeepSeek
 * connection, but only when no connection is configured yet. The new settings are saved through
 * the assistant when there is one. An exception at any step ends the rest of the work, and its
 * message goes to the features' message.
 */
package com.velvonor.player

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal suspend fun loadMusicFeatures(
    features: MusicFeatureController,
    services: PlatformServices
) {
    try {
        features.load()
        val legacy = services.loadDeepSeekConfig()
        if (
            legacy.isConfigured &&
            features.settings.connections.none { it.configured }
        ) {
            val connection = AiConnection(
                provider = AiProvider.DeepSeek,
                baseUrl = legacy.baseUrl,
                model = legacy.model,
                apiKey = legacy.apiKey,
                vision = false
            )
            val next = features.settings.copy(
                connections = features.settings.connections.filterNot {
                    // Removing any existing DeepSeek entry keeps a single connection for each
                    // provider.
                    it.provider == connection.provider
                } + connection,
                assistantProvider = connection.provider
            )
            features.settings = next
            services.musicAssistant?.saveSettings(next)
        }
    } catch (error: Exception) {
        features.message = error.message.orEmpty()
    }
}
