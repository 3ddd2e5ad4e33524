package com.velvonor.player.model

/**
 * What the player shows and does now. Every field has a default, so PlayerState() is the stopped
 * player with nothing loaded.
 */
data class PlayerState(
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val controlsPlayback: Boolean = false,
    val progress: Float = 0f,
    val positionMs: Long? = null,
    val volume: Float = 1f,
    val gain: Float = 0f,
    val calibrated: Boolean = false,
    val autoLoudnessEnabled: Boolean = false,
    val shuffleEnabled: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.Off,
    val playbackSpeed: Float = 1f,
    val audioEffectPreset: AudioEffectPreset = AudioEffectPreset.Off,
    val calibrationStatus: CalibrationStatus = CalibrationStatus(),
    val sleepTimerOption: SleepTimerOption = SleepTimerOption.Off,
    val sleepRemainingSeconds: Int? = null,
)
