/*
 * Orders songs by how close their length in seconds is to a target length, so the nearest match
 * sorts first.
 */
package com.velvonor.player.sources

import com.velvonor.player.model.SourceSong
import kotlin.math.abs

internal class DurationDistanceComparator(private val duration: Int) : Comparator<SourceSong> {
    override fun compare(a: SourceSong, b: SourceSong): Int = compareValues(a.distance(), b.distance())

    /**
     * With a target of 200, a 195-second song scores 5; if either length is zero or negative the
     * score is Int.MAX_VALUE, which sorts last.
     */
    private fun SourceSong.distance(): Int =
        if (duration > 0 && durationSeconds > 0) abs(durationSeconds - duration) else Int.MAX_VALUE
}
