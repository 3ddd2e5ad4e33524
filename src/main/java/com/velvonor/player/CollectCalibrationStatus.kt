/*
 * Copies each calibration status emitted by the platform services into the shared player state.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

suspend fun collectCalibrationStatus(
    services: PlatformServices,
    player: MutableState<PlayerState>,
) {
    // Any exception ends collection without reaching the caller.
    runCatching {
        services.calibrationStatus.collect(
            PlayerCalibrationCollector(player),
        )
    }
}
