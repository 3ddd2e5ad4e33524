/*
 * Suspends while collecting the platform's audio effect preset flow, writing each emitted value
 * into the given player state.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

internal suspend fun observeAudioEffectPreset(
    services: PlatformServices,
    playerState: MutableState<PlayerState>,
) {
    services.currentAudioEffectPreset.collect(AudioEffectPresetCollector(playerState))
}
