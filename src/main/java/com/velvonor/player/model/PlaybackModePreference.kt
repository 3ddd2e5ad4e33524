/*
 * Shuffle and repeat settings, defaulting to shuffle disabled and repeat Off.
 */
package com.velvonor.player.model

data class PlaybackModePreference(
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.Off
)
