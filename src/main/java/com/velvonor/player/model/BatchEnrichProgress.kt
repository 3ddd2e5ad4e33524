/*
 * Carries the current position, total, current track and status text.
 */
package com.velvonor.player.model

data class BatchEnrichProgress(
    val current: Int,
    val total: Int,
    val currentTrack: Track,
    val statusText: String
)
