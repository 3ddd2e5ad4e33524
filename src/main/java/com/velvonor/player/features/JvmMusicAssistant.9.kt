package com.velvonor.player.features

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class JvmMusicAssistant(
    val store: MusicJsonStore,
    val library: MusicLibraryAccess,
) : MusicAssistantServices {
    val mutableState = MutableStateFlow(MusicAssistantState())

    private lateinit var uiContext: JSONObject

    override suspend fun confirmAudioDeletion(requestId: String, confirmed: Boolean) = task("确认音频删除") {
        val request = requireNotNull(state.value.pendingAudioDeletion) { "删除确认已失效，请重新选择具体音频" }
        check(request.id == requestId) { "删除确认已失效，请重新选择具体音频" }
        // The pending request is cleared before the confirmed flag is read, so a declined or stale
        // confirmation can never be replayed.
        mutableState.value = mutableState.value.copy(pendingAudioDeletion = null)
        if (!confirmed) return@task
        val ageMs = System.currentTimeMillis() - request.createdAt
        // A confirmation only runs within 10 minutes (600000 ms) of being created and in the same
        // chat session; a negative age from a clock change also fails.
        check(request.sessionId == state.value.currentSessionId && ageMs in 0..600_000) {
            "删除确认已过期或对话已切换，请重新选择"
        }
        val current = library.tracks().associateBy(Track::id)
        // Every track must still exist with the same source URI; one mismatch aborts the whole
        // batch before anything is deleted.
        check(request.tracks.all { current[it.id]?.sourceUri == it.sourceUri && it.id in current }) {
            "歌曲来源已改变，请重新确认具体文件"
        }
        // 逐一删除，单个失败只记录下来，继续处理其余音频。
        val failures = buildList {
            request.tracks.forEach { track ->
                try {
                    val report = library.delete(track)
                    if (!report.success) add("${track.title}：${report.message}")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    add("${track.title}：${error.message.orEmpty()}")
                }
            }
        }
        message(
            "assistant",
            "本机确认后已移除 ${request.tracks.size - failures.size} 首音频记录" +
                if (failures.isEmpty()) "" else "；未完成：${failures.take(5).joinToString("；")}",
            "本机删除结果",
        )
        // State is reloaded before the partial-failure error is thrown, so the UI reflects tracks
        // that were actually removed.
        restoreState()
        // 部分成功不当作完整成功，把失败条目抛出。
        if (failures.isNotEmpty()) {
            val errorMessage = "部分音频删除失败，失败条目保留：${failures.take(5).joinToString("；")}"
            error(errorMessage)
        }
    }

    override suspend fun saveToPlaylist(trackIds: List<String>, playlistId: String?, newName: String?): String = task("保存到歌单") {
        // Ids not found in the library are silently dropped; the reply counts only the matched
        // tracks.
        val tracks = library.tracks().filter { it.id in trackIds }
        val reply = if (newName != null) {
            val name = newName.trim().takeIf { it.isNotEmpty() } ?: error("新歌单名称不能为空")
            library.savePlaylist(name, description = "", tracks, previous = null)
            "当前 UI 上下文已创建「$name」，包含 ${tracks.size} 首歌。"
        } else {
            val playlist = library.playlists().firstOrNull { it.id == playlistId } ?: error("未找到已选目标歌单")
            // Merging keeps existing playlist order and drops duplicates by id, so re-saving a
            // track already in the list adds nothing.
            val merged = (playlist.tracks + tracks).distinctBy(Track::id)
            library.savePlaylist(playlist.name, playlist.description, merged, playlist.id)
            "当前 UI 上下文已保存 ${tracks.size} 首歌到「${playlist.name}」。"
        }
        message("assistant", reply, "保存到歌单")
        restoreState()
        reply
    }

    override suspend fun updateUiContext(player: PlayerState, destination: LibraryDestination) {
        val track = player.currentTrack
        uiContext = JSONObject()
            .put("page", destination.name)
            .put("trackId", track?.id)
            .put("title", track?.title)
            .put("isPlaying", player.isPlaying)
            .put("positionMs", player.positionMs)
    }

    override fun feedbackFor(track: Track): RecommendationFeedback? =
        state.value.recommendationFeedback[RecommendationPolicy.identity(track.title, track.artist)]

    private fun writeRecommendationFeedback(
        track: Track,
        vote: RecommendationVote? = null,
        comment: String? = null,
    ) {
        store.update { root ->
            writeRecommendationFeedbackEntry(track, vote, comment, root)
        }
    }

    override suspend fun setRecommendationVote(track: Track, vote: RecommendationVote) = task("记录推荐态度") {
        writeRecommendationFeedback(track, vote = vote)
        restoreState()
    }

    override suspend fun saveRecommendationComment(track: Track, comment: String) = task("保存推荐评论") {
        writeRecommendationFeedback(track, comment = comment)
        restoreState()
    }

    fun queueAction(kind: String, target: String, label: String): String {
        val action = AssistantAction(UUID.randomUUID().toString(), kind, target, label)
        // Only the 20 most recent actions are kept; older ones fall off the front.
        mutableState.value = mutableState.value.copy(actions = (mutableState.value.actions + action).takeLast(20))
        return JSONObject().put("requested", label).put("action_id", action.id).toString()
    }
}
