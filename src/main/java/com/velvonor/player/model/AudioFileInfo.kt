/*
 * Carries the bitrate, sample rate and channel count of an audio file, each defaulting to zero.
 */
package com.velvonor.player.model

data class AudioFileInfo(
    val bitrate: Long = 0L,
    val sampleRate: Int = 0,
    val channels: Int = 0
)
