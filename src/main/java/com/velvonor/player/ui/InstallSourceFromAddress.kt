/*
 * Installs sources from the address held in the state, then reports how many were installed.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

import com.velvonor.player.platform.MusicAssistantServices

internal suspend fun installSourceFromAddress(
    assistant: MusicAssistantServices,
    feature: MusicFeatureController,
    sourceAddressState: MutableState<String>,
) {
    // Trimming removes surrounding whitespace from the address before the request.
    val installed = assistant.installSourceUrl(sourceAddressState.value.trim())
    feature.message = "已导入 ${installed.size} 个歌源"
}
