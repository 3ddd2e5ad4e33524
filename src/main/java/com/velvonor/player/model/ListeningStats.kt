/*
 * Listening totals in seconds, per track and for the whole library by day, each turned into
 * display text through formatListeningSeconds.
 */
package com.velvonor.player.model

data class TrackListeningStats(
    val trackId: String,
    val totalSeconds: Long = 0,
    val playCount: Int = 0,
    val lastPlayedAt: Long = 0,
) {
    val formattedDuration: String get() = formatListeningSeconds(totalSeconds)
}

/** All listening totals; daily maps a date (yyyy-MM-dd) to the seconds listened that day. */
data class AllListeningStats(
    val totalSeconds: Long = 0,
    val trackStats: Map<String, TrackListeningStats> = emptyMap(),
    val daily: Map<String, Long> = emptyMap(),
) {
    val formattedTotalDuration: String get() = formatListeningSeconds(totalSeconds)

    /**
     * A day with no entry gives 0, so the key must be built in the same yyyy-MM-dd form the daily
     * map uses.
     */
    fun getTodaySeconds(todayKey: String): Long = daily[todayKey] ?: 0L

    fun getTodayFormatted(todayKey: String): String = formatListeningSeconds(getTodaySeconds(todayKey))
}

