package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine

fun parseLrc(raw: String): List<LyricLine> {
    if (raw.isBlank()) return emptyList()
    // [mm:ss], [mm:ss.xx] or [mm:ss:xxx]
    val timestampPattern = Regex("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]")
    return raw.lineSequence().flatMap { line ->
        val matches = timestampPattern.findAll(line).toList()
        if (matches.isEmpty()) return@flatMap emptySequence()
        val text = line.replace(timestampPattern, "").trim()
        // Lines that hold only timestamps are dropped, so a blank instrumental cue never becomes
        // an entry.
        if (text.isEmpty()) return@flatMap emptySequence()
        // A line may carry several timestamps; each one yields its own entry.
        matches.asSequence().map { match ->
            val minutes = match.groupValues[1].toLong()
            val seconds = match.groupValues[2].toLong()
            val fraction = match.groupValues[3]
            // Pads or cuts the fraction to three digits, so ".5" gives 500 ms, ".05" gives 50 ms
            // and no fraction gives 0.
            val milliseconds = fraction.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
            LyricLine(minutes * 60_000L + seconds * 1_000L + milliseconds, text)
        }
    }.sortedBy(LyricLine::timestampMs).distinctBy { it.timestampMs to it.text }.toList()
}

fun usableTimeline(lines: List<LyricLine>, seconds: Int): Boolean {
    val timings = lines.mapNotNull(LyricLine::timestampMs)
    // Needs two distinct start times and none negative, else the lyrics count as unsynced.
    if (timings.distinct().size < 2 || timings.any { it < 0 }) return false
    // Allow the last line to start up to 8 seconds past the track length.
    if (seconds > 0 && timings.last() > seconds * 1_000L + 8_000L) return false
    return true
}
