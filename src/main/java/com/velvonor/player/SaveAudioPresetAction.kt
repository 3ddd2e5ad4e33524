/*
 * Stores one audio effect preset, captured at construction, through platform services each time
 * the action is invoked.
 */
package com.velvonor.player

import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.platform.PlatformServices

internal class SaveAudioPresetAction(
    private val services: PlatformServices,
    private val preset: AudioEffectPreset
) {
    suspend operator fun invoke() {
        services.saveAudioEffectPreset(preset)
    }
}
