/*
 * Reduces songs to a normalized artist:title key, which is used to deduplicate tracks and to check
 * a JSON history of last-recommended times. It also picks a candidate's explanation text and
 * formats dates.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * Compatibility-normalizes, lowercases and keeps only letters and digits, so "Café-Del Mar!"
 * becomes "cafédelmar".
 */
object RecommendationPolicy { fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
    fun identity(title: String, artist: String) = "${normalize(artist)}:${normalize(title)}"
    fun unique(tracks: List<Track>) = tracks.distinctBy { identity(it.title, it.artist) }
    // A timestamp in the future also counts as recent.
    fun recentlyRecommended(history: JSONObject?, song: SongRequest, days: Int, now: Long): Boolean { val last = history?.optLong(identity(song.title, song.artist), 0) ?: 0L; return last > 0 && (now < last || now - last < days.coerceIn(1, 365) * 86_400_000L) }
    /**
     * Prefers a liked song by the same artist, then a saved track by that artist, else a generic
     * line naming the source.
     */
    fun reason(song: SongRequest, saved: List<Track>, source: String, feedback: Collection<RecommendationFeedback> = emptyList()): String {
        feedback.firstOrNull { it.vote == RecommendationVote.Like && normalize(it.artist) == normalize(song.artist) }?.let { return "你为「${it.title}」点过赞，这首也来自 ${song.artist}。" }
        saved.find { normalize(it.artist) == normalize(song.artist) }?.let { return "你保存过「${it.title}」，这首也来自 ${song.artist}。" }
        return "来自「$source」的候选，已排除曲库已有和近期推荐。"
    }
    fun date(at: Long): String = Instant.ofEpochMilli(at).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()
}
