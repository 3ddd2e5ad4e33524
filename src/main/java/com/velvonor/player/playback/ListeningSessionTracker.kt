/*
 * Turns periodic playback samples into listened time per track, reported through record as whole
 * seconds plus a one-time played flag. Each sample credits the position advance since the previous
 * sample, divided by speed and capped by wall time elapsed while playing, then stores the new
 * position, clock and speed. A change of eligible track id inside sample restarts the session
 * through start; finish runs a last non-playing sample and may mark the play.
 */
package com.velvonor.player.playback

import kotlin.math.min

internal class ListeningSessionTracker(
    private val record: (trackId: String, listeningSeconds: Int, countPlay: Boolean) -> Unit,
) {
    private var id: String? = null
    private var position = 0L
    private var duration = 0L
    private var clock = 0L
    private var speed = 1f
    private var playing = false
    /**
     * Credited milliseconds not yet reported as whole seconds.
     */
    private var remainder = 0.0
    private var heard = 0.0
    /**
     * Wall-clock milliseconds of playing time not yet matched by media advance; cleared on pause
     * or discontinuity.
     */
    private var wallBudget = 0.0
    private var completed = false

    fun start(trackId: String?, positionMs: Long, nowMs: Long) {
        // Blank ids, "together:" tracks and source previews are not tracked.
        id = trackId?.takeIf { it.isNotBlank() && !it.startsWith("together:") && it != "source-preview" }
        position = positionMs.coerceAtLeast(0)
        clock = nowMs
        duration = 0L
        speed = 1f
        playing = false
        remainder = 0.0
        heard = 0.0
        wallBudget = 0.0
        completed = false
    }

    fun sample(
        trackId: String?,
        positionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        playbackSpeed: Float,
        nowMs: Long,
        discontinuity: Boolean = false,
    ) {
        val eligibleTrackId = trackId?.takeIf { it.isNotBlank() && !it.startsWith("together:") && it != "source-preview" }
        if (id != eligibleTrackId) start(eligibleTrackId, positionMs, nowMs)

        val wallClockMs = (nowMs - clock).coerceAtLeast(0L)
        val mediaAdvanceMs = positionMs - position
        // Media advance is credited only up to the real time that passed while playing, so stalls and
        // jumps in the position do not count as listened time.
        if (id != null && playing && !discontinuity) {
            wallBudget += wallClockMs
        }
        if (id != null && playing && !discontinuity && mediaAdvanceMs > 0L) {
            // Example: at speed 2, a 4000 ms position advance with a 3000 ms budget credits
            // min(3000, 2000) = 2000 ms.
            val credited = min(wallBudget, mediaAdvanceMs.toDouble() / speed)
            wallBudget -= credited
            heard += credited
            remainder += credited
            val addedSeconds = (remainder / 1_000).toInt()
            // A play counts once per session, only after at least one second heard and with the
            // position in the last 5% of a known duration.
            val played = !completed &&
                heard >= 1_000 &&
                durationMs > 0L &&
                positionMs >= durationMs * 0.95
            if (played) {
                completed = true
            }
            if (addedSeconds > 0 || played) {
                remainder -= addedSeconds * 1_000.0
                record(id!!, addedSeconds, played)
            }
        }
        if (discontinuity || !isPlaying) {
            wallBudget = 0.0
        }
        position = positionMs.coerceAtLeast(0)
        duration = durationMs.coerceAtLeast(0)
        clock = nowMs
        playing = isPlaying
        speed = playbackSpeed.takeIf { it.isFinite() && it > 0f } ?: 1f
    }

    fun finish(nowMs: Long) {
        sample(
            trackId = id,
            positionMs = maxOf(position, duration),
            durationMs = duration,
            isPlaying = false,
            playbackSpeed = speed,
            nowMs = nowMs,
        )
        // A session with heard time that never reached the 95% mark still records one play, with
        // zero seconds.
        if (id != null && !completed && heard > 0) {
            completed = true
            record(id!!, 0, true)
        }
        playing = false
    }
}
