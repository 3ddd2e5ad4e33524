/*
 * Flow collector that writes each emitted calibration status into the shared player state.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.CalibrationStatus
import com.velvonor.player.model.PlayerState
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerCalibrationCollector(
    private val player: MutableState<PlayerState>,
) : FlowCollector<CalibrationStatus> {
    override suspend fun emit(value: CalibrationStatus) {
        // Other fields keep their current values, and only calibrationStatus is replaced.
        player.value = player.value.copy(calibrationStatus = value)
    }
}
