package com.velvonor.player.features

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant(
    internal val store: MusicJsonStore,
    internal val library: MusicLibraryAccess,
    private val key: String
) : MusicAssistantServices {
    /**
     * Order matters: feedback and the dislike record are written first, then the track is
     * unfavorited, deleted and stripped from every playlist and the pending recommendation list,
     * and restoreState runs last so it sees all of these changes.
     */
    override suspend fun dislike(track: Track, reason: String) = task("移除不喜欢的歌曲") {
        writeRecommendationFeedback(track, RecommendationVote.Dislike, reason.takeIf { it.isNotBlank() })
        store.update { root ->
            root.put(
                "dislikes",
                (root.optJSONObject("dislikes") ?: JSONObject()).put(
                    songKey(track.title, track.artist),
                    JSONObject()
                        .put("title", track.title)
                        .put("artist", track.artist)
                        // A blank reason keeps the reason recorded earlier for this song.
                        .put("reason", reason.ifBlank { root.optJSONObject("dislikes")?.optJSONObject(songKey(track.title, track.artist))?.optString("reason").orEmpty() }.take(1000))
                ),
            )
        }
        library.favorite(track, false)
        val deletion = library.delete(track)
        val cleaned = library.playlists().map { playlist -> playlist.copy(tracks = playlist.tracks.filterNot { it.id == track.id }) }
        library.savePlaylists(cleaned)
        store.update { root ->
            root.put(
                "recommendations",
                (root.optJSONObject("recommendations") ?: JSONObject()).apply {
                    val array = optJSONArray("trackIds") ?: JSONArray()
                    // Drops every copy of the id, since recordPendingRecommendation may have
                    // appended the same id more than once.
                    put("trackIds", JSONArray((0 until array.length()).map { array.getString(it) }.filterNot { it == track.id }))
                },
            )
        }
        restoreState()
        // The error is raised only after playlists, favorites and recommendations are already
        // cleaned, so a failed file delete still leaves the track removed from the app; tracks
        // with no sourceUri never raise it.
        if (!deletion.fileDeleted && track.sourceUri != null) error("已移出歌单，但系统未删除音频：${deletion.message}")
    }

    override suspend fun retain(trackId: String) {
        withContext(Dispatchers.IO) {
            store.update { root ->
                val retained = root.optJSONArray("retained") ?: JSONArray()
                // A set keeps retained ids unique, so retaining the same track twice stores it
                // once.
                val ids = (0 until retained.length()).map { retained.getString(it) }.toMutableSet().apply { add(trackId) }
                root.put("retained", JSONArray(ids.toList()))
            }
        }
    }

    override suspend fun recordDislikeReason(track: Track, reason: String) {
        withContext(Dispatchers.IO) {
            store.update { root ->
                val dislikes = root.optJSONObject("dislikes") ?: JSONObject()
                dislikes.put(
                    songKey(track.title, track.artist),
                    JSONObject().put("title", track.title).put("artist", track.artist).put("reason", reason.take(1000)),
                )
                root.put("dislikes", dislikes)
            }
            writeRecommendationFeedback(track, comment = reason)
            restoreState()
        }
    }

    /**
     * Only the tracks are stored in the snapshot; the playlists argument is not written.
     */
    override suspend fun updateLibrarySnapshot(tracks: List<Track>, playlists: List<Playlist>) {
        withContext(Dispatchers.IO) {
            store.update { root ->
                root.put(
                    "librarySnapshot",
                    JSONArray(tracks.map(MusicFeatureCodec::track)),
                )
            }
        }
    }

    private fun recordPendingRecommendation(trackId: String) {
        store.update { root ->
            root.put(
                "recommendations",
                (root.optJSONObject("recommendations") ?: JSONObject()).apply {
                    val array = optJSONArray("trackIds") ?: JSONArray()
                    put(
                        "trackIds",
                        JSONArray((0 until array.length()).map { array.getString(it) } + trackId),
                    )
                },
            )
        }
    }
}
