package com.velvonor.player.features

import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import org.json.JSONObject

public class JvmMusicAssistant(
    private val library: MusicLibraryAccess,
    private val journal: MusicTaskJournal,
) : MusicAssistantServices {

    /**
     * These keys must match the ones the "video" retry branch reads back; link, title, artist and
     * album are read with getString, so a record missing any of them fails on retry.
     */
    private fun videoPayload(r: VideoImportRequest): JSONObject = JSONObject()
        .put("link", r.link).put("title", r.title).put("artist", r.artist)
        .put("album", r.album).put("cover", r.cover).put("playlistId", r.playlistId)

    override suspend fun retryTask(id: String) {
        task("重试任务") { retryRecordedTask(id) }
    }

    override suspend fun retryFailedTasks(ids: List<String>) = task("仅重试失败步骤") {
        // An empty list is rejected up front rather than silently doing nothing.
        require(ids.isNotEmpty()) { "没有可重试步骤" }
        ids.forEach { retryTask(it) }
        restoreState()
    }

    internal suspend fun retryRecordedTask(id: String) {
        val record = journal.record(id) ?: error("任务记录已过期")
        // A Completed record is rejected so a finished step is never run twice.
        require(record.optString("outcome") != "Completed") { "此任务已完成" }
        val trackId = record.optString("trackId")
        // The track may be null here because only the cover and lyrics kinds need it, and they
        // raise their own error when it is missing.
        val track = library.tracks().firstOrNull { it.id == trackId }
        // A missing playlist may be stored as a blank value or the literal string "null".
        when (record.optString("kind")) {
            "video" -> {
                val payload = record.getJSONObject("payload")
                val targetPlaylist = payload.optString("playlistId").takeIf { it.isNotBlank() && it != "null" }
                download(VideoImportRequest(
                    payload.getString("link"), payload.getString("title"), payload.getString("artist"),
                    payload.getString("album"), payload.optString("cover"), targetPlaylist,
                ))
            }
            "cover" -> coverStep(track ?: error("歌曲已移出曲库"), true)
            "lyrics" -> fetchLyricsStep(track ?: error("歌曲已移出曲库"), true)
            "syncLyrics" -> generateLyricsInternal(track ?: error("歌曲已移出曲库"), null)
            "song" -> {
                val payload = record.getJSONObject("payload")
                val targetPlaylist = payload.optString("playlistId").takeIf { it.isNotBlank() && it != "null" }
                addToPlaylist(targetPlaylist, listOf(obtain(SongRequest(
                    payload.getString("title"), payload.getString("artist"), payload.optString("album"),
                ))))
            }
            "source" -> {
                val payload = record.getJSONObject("payload")
                // A song that the registry cannot parse aborts the retry before any import starts.
                val source = MusicSourceRegistry.parseSong(payload.getString("sourceId"), payload.getJSONObject("song")) ?: error("来源信息无效")
                val targetPlaylist = payload.optString("playlistId").takeIf { it.isNotBlank() && it != "null" }
                importSourceInternal(source, targetPlaylist)
            }
            else -> error("此任务需要回到原页面重新发起")
        }
        // The journal is marked Completed only after the step returns without throwing, so a
        // failed retry leaves the record retryable.
        journal.update(id, outcome = MusicTaskOutcome.Completed, message = "此步骤已重试完成")
        restoreState()
    }

    override suspend fun matchCover(track: Track, force: Boolean): Track = task("匹配专辑封面") {
        coverStep(track, force)
    }

}
