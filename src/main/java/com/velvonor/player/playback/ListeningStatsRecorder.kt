/*
 * Wraps ListeningSessionTracker with the injected clock and sends its records to the repository,
 * asking it to flush after session starts, non-playing samples and finishes. start, sample and
 * finish are synchronized, so tracker state changes one call at a time.
 */
package com.velvonor.player.playback

internal class ListeningStatsRecorder(
    private val repository: ListeningStatsRepository,
    private val nowMs: () -> Long,
) {
    private val tracker = ListeningSessionTracker(repository::record)

    @Synchronized
    fun start(id: String?, positionMs: Long = 0L) {
        repository.flushSoon()
        tracker.start(id, positionMs, nowMs())
    }

    @Synchronized
    fun sample(
        id: String?,
        positionMs: Long,
        durationMs: Long,
        playing: Boolean,
        speed: Float,
        discontinuity: Boolean = false,
    ) {
        tracker.sample(id, positionMs, durationMs, playing, speed, nowMs(), discontinuity)
        if (!playing) repository.flushSoon()
    }

    @Synchronized
    fun finish() {
        tracker.finish(nowMs())
        repository.flushSoon()
    }

    fun flushSoon() {
        repository.flushSoon()
    }
}
