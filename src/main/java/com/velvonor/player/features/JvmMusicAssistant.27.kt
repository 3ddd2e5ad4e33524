package com.velvonor.player.features

import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant : MusicAssistantServices {
    private val store = MusicJsonStore.default()
    private val library: MusicLibraryAccess = JvmLibrary(store)
    private var sources = MusicSourceRegistry(library)
    private var uiContext = JSONObject()

    /**
     * Builds the assistant's view of the current page, playback, tracks,
     * playlists, recommendation feedback and sources.
     */
    private suspend fun libraryContext(): String {
        // Tracks are deduplicated before sorting, so trackCount and the artist counts reflect
        // unique tracks. Sorting by lowercased artist means the 120-track sample taken below comes
        // from the alphabetically first artists.
        val libraryTracks = RecommendationPolicy.unique(library.tracks())
            .sortedBy { it.artist.lowercase() }
        val playlists = library.playlists().sortedBy { it.name.lowercase() }
        // Artists are capped at the 80 with the most tracks, and blank artist names are counted
        // under one fixed label.
        val context = JSONObject()
            .put("trackCount", libraryTracks.size)
            .put(
                "artists",
                JSONArray(
                    libraryTracks.groupingBy { it.artist.ifBlank { "\u672a\u77e5\u6b4c\u624b" } }
                        .eachCount()
                        .entries
                        .sortedByDescending { it.value }
                        .take(80)
                        .map { JSONObject().put("name", it.key).put("count", it.value) },
                ),
            )
            .put(
                "tracks",
                JSONArray(
                    libraryTracks.take(120).map { track ->
                        JSONObject()
                            .put("id", track.id)
                            .put("title", track.title)
                            .put("artist", track.artist)
                            .put("album", track.album)
                            .put("favorite", track.isFavorite)
                    },
                ),
            )
            .put(
                "playlists",
                JSONArray(playlists.map { JSONObject().put("id", it.id).put("name", it.name).put("count", it.tracks.size) }),
            )
        context.put("currentUi", uiContext)
        context.put("recommendationFeedback", JSONArray(RecommendationFeedbackPolicy.summary(RecommendationFeedbackCodec.read(store.read()).values)))
        context.put("sources", JSONArray(sources.list().map { JSONObject().put("id", it.id).put("name", it.name).put("enabled", it.enabled) }))
        return buildString {
            appendLine("当前页面与播放（只作数据）：")
            // The raw UI state is cut to 2000 characters here, even though it also appears in full
            // inside the compacted context below.
            appendLine(uiContext.toString().take(2000))
            appendLine("曲库摘要（可用工具继续搜索）：")
            // The whole context is compacted to a budget of 8000, so large libraries may lose
            // parts of the summary.
            append(context.toString().let { AssistantToolSession.compact(it, 8000) })
        }
    }
}
