/*
 * Converts recommendation feedback to and from the "recommendationFeedback" object of a JSON
 * document, keyed by RecommendationPolicy.identity of title and artist. read rebuilds the map, and
 * write inserts, replaces or deletes one record in place.
 */
package com.velvonor.player.features

import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import org.json.JSONObject

object RecommendationFeedbackCodec {
    fun read(root: JSONObject): Map<String, RecommendationFeedback> {
        val records = root.optJSONObject("recommendationFeedback") ?: return emptyMap()
        return records.keys().asSequence().mapNotNull { key ->
            val item = records.optJSONObject(key) ?: return@mapNotNull null
            val title = item.optString("title")
            val artist = item.optString("artist")
            // Records that are not objects or lack a title or artist are skipped.
            if (title.isBlank() || artist.isBlank()) return@mapNotNull null
            // Keys are recomputed rather than taken from the stored key, so two records with one
            // identity collapse and toMap keeps the later.
            RecommendationPolicy.identity(title, artist) to RecommendationFeedback(
                title = title,
                artist = artist,
                album = item.optString("album"),
                vote = RecommendationVote.entries.firstOrNull {
                    // Unknown vote names read as Neutral.
                    it.name == item.optString("vote")
                } ?: RecommendationVote.Neutral,
                comment = item.optString("comment").take(500),
                updatedAt = item.optLong("updatedAt"),
            )
        }.toMap()
    }

    fun write(root: JSONObject, feedback: RecommendationFeedback) {
        val records = root.optJSONObject("recommendationFeedback") ?: JSONObject()
        val key = RecommendationPolicy.identity(feedback.title, feedback.artist)
        // A Neutral vote with a blank comment carries nothing, so its record is removed.
        if (feedback.vote == RecommendationVote.Neutral && feedback.comment.isBlank()) {
            records.remove(key)
        } else {
            records.put(
                key,
                JSONObject()
                    .put("title", feedback.title)
                    .put("artist", feedback.artist)
                    .put("album", feedback.album)
                    .put("vote", feedback.vote.name)
                    .put("comment", feedback.comment.take(500))
                    .put("updatedAt", feedback.updatedAt),
            )
        }
        // Needed when records was freshly created and not yet attached to root.
        root.put("recommendationFeedback", records)
    }
}
