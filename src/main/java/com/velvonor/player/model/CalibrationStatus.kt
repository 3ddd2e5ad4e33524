/*
 * Snapshot of a volume calibration: whether it is active, which track it covers, the base, current
 * and maximum volume steps, and deltaDb.
 */
package com.velvonor.player.model

data class CalibrationStatus(
    val isActive: Boolean = false,
    val trackId: String? = null,
    val baseVolume: Int = 0,
    val currentVolume: Int = 0,
    val maxVolume: Int = 15,
    val deltaDb: Float = 0f
)
