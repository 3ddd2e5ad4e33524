/*
 * Looks up lyrics for a track by querying up to eight enabled sources in parallel, each able to
 * both search and fetch lyrics. For each source, it searches by title and artist, keeps songs that
 * match the track's identity and are close in length, and tries the two nearest in duration. A
 * source returns the first synchronized lyrics it finds, or else the first untimed ones. Once
 * every source has finished, any synchronized result beats untimed ones, and earlier sources win
 * ties. If nothing is found, the result is retryable.
 */
package com.velvonor.player.sources

import com.velvonor.player.lyrics.parseLrc
import com.velvonor.player.lyrics.usableTimeline
import com.velvonor.player.media.SongIdentityResolver
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.catalogTrackTitle
import com.velvonor.player.model.durationTextToSeconds

import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray

internal suspend fun MusicSourceRegistry.findLyricsFor(track: Track): LyricsFetchResult {
    // Tracks without a usable title or artist stop here, before any source is queried.
    if (track.title.isBlank() || track.isMissingArtist()) {
        return LyricsFetchResult.Unavailable("请先补充准确的歌名和歌手，再查找歌词", false)
    }
    val request = SongRequest(
        title = catalogTrackTitle(track.title, track.artist),
        artist = track.artist,
        album = track.album,
    )
    // An expected duration of zero or less turns off the length filter below.
    val expected = durationTextToSeconds(track.durationText)
    return coroutineScope {
        // The order from list() sets the priority used when picking the final result.
        val sources = list()
            .filter { it.enabled && "search" in it.capabilities && "getLyric" in it.capabilities }
            .take(8)
        val candidates = sources.map { source ->
            async {
                // Untimed lyrics are kept as a fallback while looking for synchronized ones.
                var plain: Lyrics? = null
                try {
                    // Each source gets eight seconds; on timeout the block yields null and the
                    // elvis returns any untimed lyrics already found.
                    withTimeoutOrNull(8_000) {
                        // The query joins title and artist and is cut to 180 characters.
                        val searched = call(
                            source.id,
                            "search",
                            JSONArray()
                                .put((request.title + " " + request.artist).take(180))
                                .put(1)
                                .put("music")
                        )
                        MusicSourceRegistry.parseSongs(source.id, searched)
                            .filter {
                                SongIdentityResolver.matches(
                                    request,
                                    SongRequest(it.title, it.artist, it.album)
                                )
                            }
                            // Drop songs whose length differs from the track by more than the tolerance.
                            .filterNot {
                                // The tolerance is the larger of 8 seconds and 4% of the track.
                                // For a 300-second track that is 12, so 313 is dropped and 312
                                // kept; for 120 seconds it is 8. Songs with unknown length are
                                // kept.
                                expected > 0 && it.durationSeconds > 0 &&
                                    abs(it.durationSeconds - expected) > maxOf(8, expected / 25)
                            }
                            .sortedWith(DurationDistanceComparator(expected))
                            .take(2)
                            .forEach { song ->
                                val text = lyrics(song)?.trim()
                                    ?.takeIf { value ->
                                        value.isNotEmpty() && value !in setOf(
                                            "null",
                                            "undefined"
                                        ) && !value.startsWith("<")
                                    } ?: return@forEach
                                // Input that parses to no lines falls back to raw text lines,
                                // skipping those that start with "[".
                                val parsed = parseLrc(text)
                                // When the timeline is not usable, parsed lines keep their text
                                // but lose their timestamps.
                                val timed = usableTimeline(parsed, expected)
                                val result = Lyrics(
                                    trackId = track.id,
                                    lines = parsed.takeIf { it.isNotEmpty() }
                                        ?.map { if (timed) it else it.copy(timestampMs = null) }
                                        ?: text.lineSequence()
                                            .map { it.trim() }
                                            .filter { it.isNotEmpty() && !it.startsWith("[") }
                                            .map { LyricLine(null, it) }
                                            .toList(),
                                    synchronized = timed,
                                    false,
                                    sourceName = "歌源 · ${source.name}"
                                )
                                if (result.lines.isNotEmpty()) {
                                    // A synchronized result ends this source's search at once,
                                    // skipping the second song.
                                    if (timed) return@withTimeoutOrNull result
                                    // Only the first untimed result is kept.
                                    if (plain == null) plain = result
                                }
                            }
                        plain
                    } ?: plain
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the scope can still cancel these tasks; other
                    // errors keep any untimed lyrics found before the failure.
                    throw error
                } catch (_: Exception) {
                    plain
                }
            }
        }.awaitAll()
        // Candidates hold one entry per source, in source order, so the earliest synchronized
        // result wins.
        val result = candidates.firstOrNull { it?.synchronized == true }
            ?: candidates.firstOrNull { it != null }
        if (result != null) LyricsFetchResult.Found(result)
        else LyricsFetchResult.Unavailable(
            "已查询歌词库和可用歌源，暂未找到匹配此歌手与版本的歌词",
            retryable = true
        )
    }
}
