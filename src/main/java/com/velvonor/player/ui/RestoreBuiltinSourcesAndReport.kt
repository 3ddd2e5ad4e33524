/*
 * Restores the built-in sources, then sets the controller message to the number that were loaded.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun restoreBuiltinSourcesAndReport(
    assistant: MusicAssistantServices,
    feature: MusicFeatureController,
) {
    val installed = assistant.restoreBuiltinSources()
    feature.message = "已恢复并载入 ${installed.size} 个内置歌源"
}
