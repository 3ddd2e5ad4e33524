/*
 * Mirrors each emitted audio effect preset into the shared player state by copying the current
 * state with only that field replaced.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.PlayerState
import kotlinx.coroutines.flow.FlowCollector

internal class AudioEffectPresetCollector(
    private val playerState: MutableState<PlayerState>,
) : FlowCollector<AudioEffectPreset> {
    override suspend fun emit(value: AudioEffectPreset) {
        playerState.value = playerState.value.copy(audioEffectPreset = value)
    }
}
