package com.velvonor.player.features

import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant(
    private val store: MusicJsonStore,
    private val decrypt: (String) -> String?,
    private val client: MusicAiTransport,
    private val lyricSource: (suspend (Track) -> LyricsFetchResult?)? = null,
    private val requestMutex: Mutex = Mutex(),
    private val lyricsRepository: LrclibLyricsRepository = LrclibLyricsRepository()
) : MusicAssistantServices {
    @Volatile private var cachedSettings: MusicFeatureSettings? = null
    private suspend fun ask(
        messages: JSONArray,
        vision: Boolean = false,
        tools: JSONArray? = null,
        maxTokens: Int = 8192,
        purpose: String = "chat",
        override: AiConnection? = null
    ): JSONObject = requestMutex.withLock {
        // Uses the snapshot refreshed by completeText when present; otherwise the settings are
        // loaded once here.
        val current = cachedSettings ?: settings()
        val provider = if (vision) current.visionProvider else current.assistantProvider
        // An explicit override connection wins over the configured provider, but it must still be
        // fully configured and, for vision, vision-capable.
        val connection = override ?: current.connections.firstOrNull { it.provider == provider && it.configured }
            ?: error("请先配置${if (vision) "图片识别" else "音乐助手"}模型与 API Key")
        require(connection.configured) { "请填写 HTTPS 接口、模型名称和 API Key" }
        require(!vision || connection.vision) { "所选图片模型未启用视觉能力" }
        // Usage is bucketed per calendar month, keyed like "usage.2024-05".
        val monthKey = "usage." + YearMonth.now()
        // The request is counted before the call, so attempts that fail are still recorded.
        store.update { root -> recordUsageRequest(monthKey, purpose, messages, root) }
        // If the transport throws, a failure is recorded instead of a reply, and the original
        // exception is rethrown to the caller.
        val reply = try {
            client.complete(connection, messages, tools, maxTokens)
        } catch (error: Exception) {
            // Failure bookkeeping must not mask the original error.
            runCatching { store.update { root -> recordUsageFailure(monthKey, purpose, root) } }
            throw error
        }
        store.update { root -> recordUsageReply(monthKey, reply, purpose, root) }
        restoreState()
        reply.message
    }
    override suspend fun completeText(messages: List<AssistantMessage>, maxTokens: Int): String = withContext(Dispatchers.IO) {
        // Settings are re-read from the store on every call, so edits to keys or providers take
        // effect on the next request.
        cachedSettings = MusicFeatureCodec.settings(store.read().optJSONObject("settings"), decrypt)
        val array = JSONArray(messages.map { JSONObject().put("role", it.role).put("content", it.content) })
        ask(array, maxTokens = maxTokens, purpose = "text").optString("content")
    }
    suspend fun resolveLyrics(track: Track, forceRefresh: Boolean = false, customLyricsFolder: String? = null): LyricsFetchResult? = withContext(Dispatchers.IO) {
        // An injected lyric source takes precedence; the repository is consulted only when it is
        // absent or returns null.
        lyricSource?.invoke(track) ?: lyricsRepository.fetch(track, forceRefresh, customLyricsFolder, fallback = lyricsFallback(this@JvmMusicAssistant), searchFirst = !hasUnidentifiedVideoVersion(track))
    }
}
