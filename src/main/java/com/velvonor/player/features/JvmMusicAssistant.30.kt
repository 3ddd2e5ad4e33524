package com.velvonor.player.features

import com.velvonor.player.model.AiImage
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.assistantTrackLink
import com.velvonor.player.platform.MusicAssistantServices
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant(private val key: String) : MusicAssistantServices {
    private data class ActiveStep(val id: String, val rootId: String)
    companion object {

        private fun importSourceAudioRoot(originKey: String, track: Track, song: SourceSong, root: JSONObject) = root.put(
            "sourceOrigins",
            (root.optJSONObject("sourceOrigins") ?: JSONObject()).put(originKey, track.id),
        ).put(
            "sourceSongs",
            (root.optJSONObject("sourceSongs") ?: JSONObject()).put(
                track.id,
                JSONObject().put("sourceId", song.sourceId).put("song", JSONObject(song.raw)),
            ),
        )

        private fun downloadAudioOrigin(origin: String, track: Track, root: JSONObject) = root.put(
            "videoOrigins",
            (root.optJSONObject("videoOrigins") ?: JSONObject()).put(origin, track.id),
        )

        private fun downloadAudioCover(track: Track, root: JSONObject) = root.put(
            "customCovers",
            (root.optJSONObject("customCovers") ?: JSONObject()).put(track.id, true),
        )

        private fun importScreenshotHash(it: AiImage) = MusicJsonStore.hash(it.bytes)

        private fun importScreenshotDraft(draft: ScreenshotImportDraft, root: JSONObject) = root.put(
            "screenshotDraft",
            ScreenshotDraftCodec.encode(draft),
        )

        private fun recommendationAttemptAt(now: Long, root: JSONObject) = root.put("recommendationLastAttemptAt", now)

        private fun recommendationHistoryPut(history: JSONObject, root: JSONObject) = root.put("recommendationHistory", history)

        private fun recommendationBatchState(
            acquired: List<Track>,
            now: Long,
            batchTracks: List<Track>,
            reasons: Map<String, String>,
            state: JSONObject,
        ) {
            val durableHistory = state.optJSONObject("recommendationHistory") ?: JSONObject()
            acquired.forEach { track ->
                durableHistory.put(
                    RecommendationPolicy.identity(track.title, track.artist),
                    now,
                )
            }
            // Entries older than one year (in milliseconds) are dropped.
            durableHistory.keys().asSequence().toList()
                .filter { now - durableHistory.optLong(it) > 31536000000L }
                .forEach(durableHistory::remove)
            state.put("recommendationHistory", durableHistory)
            val historyDetails = state.optJSONObject("recommendationHistoryDetails") ?: JSONObject()
            acquired.forEach { track ->
                historyDetails.put(
                    RecommendationPolicy.identity(track.title, track.artist),
                    JSONObject()
                        .put("title", track.title)
                        .put("artist", track.artist)
                        .put("album", track.album)
                        .put("at", now),
                )
            }
            // Applies the same one-year cutoff of 31,536,000,000 ms as the history map. An entry
            // without a readable "at" counts as time zero, so it is always dropped.
            historyDetails.keys().asSequence().toList()
                .filter { now - (historyDetails.optJSONObject(it)?.optLong("at") ?: 0L) > 31536000000L }
                .forEach(historyDetails::remove)
            state.put("recommendationHistoryDetails", historyDetails)
            state.put(
                "recommendations",
                JSONObject()
                    .put("createdAt", now)
                    .put("trackIds", JSONArray(batchTracks.map { it.id }))
                    .put("reasons", JSONObject(reasons as Map<*, *>)),
            )
            // A finished batch clears the pending list, so tracks recorded as pending do not carry
            // over into the next batch.
            state.remove("recommendationPending")
        }

        /**
         * Pending ids are merged through a set, so a track id already pending is never recorded
         * twice. The set keeps first-seen order.
         */
        private fun recordPendingRecommendation(trackId: String, root: JSONObject) = root.put(
            "recommendationPending",
            JSONArray(buildSet {
                val pending = root.optJSONArray("recommendationPending") ?: JSONArray()
                repeat(pending.length()) { index -> add(pending.getString(index)) }
                add(trackId)
            }.toList()),
        )

        private fun executeSelected(args: JSONObject, byId: Map<String, Track>): List<Track> {
            val ids = args.optJSONArray("ids") ?: JSONArray().put(args.optString("id"))
            // An empty list, or one longer than 300 ids, is rejected before any lookup. A single
            // "id" with no "ids" array counts as one entry.
            require(ids.length() in 1..300) { "一次操作需包含 1–300 首歌曲" }
            // An unknown id fails the whole call instead of being skipped. Repeated ids collapse
            // to the first occurrence.
            return (0 until ids.length()).map { byId[ids.getString(it)] ?: error("歌曲不存在") }.distinctBy { it.id }
        }

        private fun executeTrackId(track: Track): CharSequence = track.id

        private fun publicTrack(track: Track) = MusicFeatureCodec.track(track)
            .apply {
                remove("source")
                remove("artwork")
                put("playLink", assistantTrackLink(track.id))
            }

        /**
         * Only allows deletion for a plain request. Questions, how/why/explain wording and negated
         * requests all return false before the positive delete pattern is checked.
         */
        fun allowsAudioDeletion(message: String): Boolean {
            // Both the ASCII question mark and the full-width one are checked, since a question in
            // either language turns the message into an inquiry rather than a request.
            if (message.contains('?') || message.contains('？')) return false
            if (Regex(
                    "如何|怎么|怎样|解释|说明|风险|是否|能否|how|why|explain|what|can i|could i",
                    RegexOption.IGNORE_CASE,
                ).containsMatchIn(message)
            ) return false
            // A negation followed within 30 characters by a delete word blocks deletion, so "don't
            // remove the audio" returns false even though it matches the positive pattern below.
            if (Regex(
                    "(?:不|别|禁止|避免|无需|不得).{0,30}(?:删|清空|移除)|(?:don't|do not|never|without).{0,30}(?:delet|remov)",
                    RegexOption.IGNORE_CASE,
                ).containsMatchIn(message)
            ) return false
            return Regex(
                "(?:删除|删掉|清空).*(?:歌曲|音频|文件|这首歌|这些歌)|(?:delete|remove).*(?:audio|file|song|track)",
                RegexOption.IGNORE_CASE,
            ).containsMatchIn(message)
        }

        fun normalize(value: String): String = value.lowercase().filter(Char::isLetterOrDigit)
        /**
         * Keys ignore case, spacing and punctuation. For example, "Hello, World!" and "hello
         * world" give the same key.
         */
        fun songKey(title: String, artist: String): String = MusicJsonStore.hash(normalize(title) + "|" + normalize(artist))
        /**
         * Entries that are not objects, or that lack a non-blank title or artist, are dropped.
         * Text fields are capped at 180 characters and the reason at 1000.
         */
        fun songs(array: JSONArray): List<SongRequest> = List(array.length()) { index ->
            val value = array.optJSONObject(index) ?: return@List null
            val title = value.optString("title").trim().take(180)
            val artist = value.optString("artist").trim().take(180)
            if (title.isBlank() || artist.isBlank()) null else SongRequest(title, artist, value.optString("album").take(180), value.optString("reason").take(1000))
        }.filterNotNull()

    }
}
