/*
 * Turns saved tracks and recommendation feedback (votes plus free-text comments) into search
 * seeds, per-song scores and a compact JSON summary. Both seeds and score reuse commentSignals,
 * which reads tag preferences from comments, and both compare artists through
 * RecommendationPolicy.normalize.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/** 个性化推荐与评论反馈的确定性策略。 */
object RecommendationFeedbackPolicy {

    private val tags = listOf(
        "抒情", "轻快", "摇滚", "民谣", "电子",
        "爵士", "古典", "纯音乐", "钢琴", "吉他",
        "粤语", "日语", "英语", "说唱",
    )

    /**
     * Only the last occurrence of each tag counts. The regex needs a negation word within the 10
     * preceding characters, followed by at most 6 non-punctuation characters up to the tag:
     * "不喜欢摇滚" gives 摇滚 to -1, while "不喜欢，摇滚" gives +1.
     */
    internal fun commentSignals(comment: String): Map<String, Int> = tags
        .mapNotNull { tag ->
            val index = comment.lastIndexOf(tag)
            if (index < 0) return@mapNotNull null
            val context = comment.substring(max(0, index - 10), index)
            val negated = Regex("""(?:不喜欢|不想|不要|不爱|讨厌|太|少来|少推|别|不是)[^，。！？,;；]{0,6}$""")
                .containsMatchIn(context)
            tag to if (negated) -1 else 1
        }
        .toMap()

    fun seeds(saved: List<Track>, feedback: Collection<RecommendationFeedback>): List<String> {
        val artistScores = linkedMapOf<String, Pair<String, Int>>()
        fun add(artist: String, score: Int) {
            val key = RecommendationPolicy.normalize(artist)
            // Names that normalize to blank are dropped; the stored display name is the last
            // spelling added for that key.
            if (key.isNotBlank()) artistScores[key] = artist to ((artistScores[key]?.second ?: 0) + score)
        }
        // Favorites weigh 8 and other saved tracks 4. Feedback then adds +3 for a like or -5 for a
        // dislike, plus -2 for a listed negative phrase or +1 for any other nonblank comment.
        RecommendationPolicy.unique(saved).forEach { add(it.artist, if (it.isFavorite) 8 else 4) }
        feedback.sortedByDescending { it.updatedAt }.forEach { item ->
            val commentScore = when {
                listOf("难听", "不好听", "不喜欢", "太吵", "不想再听").any { item.comment.contains(it) } -> -2
                item.comment.isNotBlank() -> 1
                else -> 0
            }
            add(item.artist, (if (item.vote == RecommendationVote.Like) 3 else if (item.vote == RecommendationVote.Dislike) -5 else 0) + commentScore)
        }
        val topTags = feedback.flatMap { commentSignals(it.comment).entries }.groupBy({ it.key }, { it.value })
            .mapValues { it.value.sum() }.filterValues { it > 0 }.entries.sortedByDescending { it.value }.map { it.key }
        val topArtists = artistScores.values.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        // With a positive tag, at most three artists come before the best tag; otherwise up to
        // four artists. Appending topArtists again refills the list to four if distinct removes a
        // duplicate.
        return (topArtists.take(if (topTags.isEmpty()) 4 else 3) + topTags.take(1) + topArtists).distinct().take(4)
    }

    fun score(song: SongRequest, feedback: Collection<RecommendationFeedback>): Int {
        val artist = RecommendationPolicy.normalize(song.artist)
        val album = RecommendationPolicy.normalize(song.album)
        val metadata = "${song.title} ${song.artist} ${song.album}"
        return feedback.sumOf { item ->
            val itemArtist = RecommendationPolicy.normalize(item.artist) == artist
            // An album match counts only if the artist also matches and the album is nonblank.
            val itemAlbum = itemArtist && album.isNotBlank() && RecommendationPolicy.normalize(item.album) == album
            val votePreference = when (item.vote) {
                RecommendationVote.Like -> (if (itemArtist) 3 else 0) + (if (itemAlbum) 2 else 0)
                RecommendationVote.Dislike -> (if (itemArtist) -4 else 0) + (if (itemAlbum) -3 else 0)
                else -> 0
            }
            val signalPreference = commentSignals(item.comment).entries
                .sumOf { (tag, preference) -> if (metadata.contains(tag)) preference * 3 else 0 }
            votePreference + signalPreference
        }
    }

    fun summary(feedback: Collection<RecommendationFeedback>): String {
        // Newest 24 entries, with text fields truncated to keep the JSON bounded.
        val items = feedback
            .sortedByDescending { it.updatedAt }
            .take(24)
            .map { JSONObject().put("title", it.title.take(180)).put("artist", it.artist.take(180)).put("vote", it.vote.name).put("comment", it.comment.take(160)) }
        return JSONArray(items).toString()
    }
}
