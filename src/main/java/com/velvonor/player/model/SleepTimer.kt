package com.velvonor.player.model

/** minutes is null for the options that set no deadline. */
enum class SleepTimerOption(val label: String, val minutes: Int?) {
    Off("关闭", null),
    Minutes15("15 分钟", 15),
    Minutes30("30 分钟", 30),
    Minutes45("45 分钟", 45),
    Minutes60("60 分钟", 60),
    /**
     * No minutes: this option stops at the end of the current track instead of on a clock.
     */
    EndOfTrack("播完当前歌曲", null),
}

/**
 * remainingSeconds is null while no countdown runs.
 */
data class SleepTimerState(
    val option: SleepTimerOption = SleepTimerOption.Off,
    val remainingSeconds: Int? = null,
)
