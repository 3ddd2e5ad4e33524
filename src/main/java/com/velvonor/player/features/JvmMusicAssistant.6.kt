package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.Track
import com.velvonor.player.model.hasRecordingVariant
import com.velvonor.player.model.needsCatalogArtwork
import com.velvonor.player.platform.MusicAssistantServices
import kotlin.sequences.asSequence
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class JvmMusicAssistant(
    internal val store: MusicJsonStore,
    private val builtinStartup: Deferred<Unit>?
) : MusicAssistantServices
{
    private val mutex = Mutex()
    internal val journal = MusicTaskJournal(store)

    suspend fun resolveBatchLyrics(
        track: Track,
        forceRefresh: Boolean,
        customLyricsFolder: String?
    ): LyricsFetchResult = withContext(Dispatchers.IO) {
        // A successful or non-unavailable result is returned unchanged and never journaled.
        val result = resolveLyrics(track, forceRefresh, customLyricsFolder)
        if (
            result is LyricsFetchResult.Unavailable &&
            !hasUnidentifiedVideoVersion(track)
        ) {
            // Failures are not logged for videos whose recording variant is not yet in the title.
            val taskId = journal.begin(
                title = "歌词获取 · ${track.title}",
                targetKind = "lyrics",
                targetId = track.id
            )
            journal.update(
                taskId = taskId,
                outcome = MusicTaskOutcome.Failed,
                outcomeMessage = result.message
            )
            // The journal entry is written first, so the restored state reflects the failed task.
            restoreState()
        }
        result
    }

    private fun hasUnidentifiedVideoVersion(track: Track): Boolean {
        // A track with no stored media origin is never treated as an unidentified video version.
        val origin = store.read().optJSONObject("mediaOrigins")?.optJSONObject(track.id) ?: return false
        // True only for a bilibili origin whose stored evidence names a recording variant that the
        // track title still lacks.
        return origin.optString("sourceId") == "bilibili" &&
            hasRecordingVariant(origin.optString("evidence")) &&
            !hasRecordingVariant(track.title)
    }

    suspend fun needsCoverEnrichment(
        track: Track,
        forceRefresh: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        val state = store.read()
        val origin = state.optJSONObject("mediaOrigins")?.optJSONObject(track.id)
            ?.let(MediaOriginCodec::decode)
        // "videoOrigins" is only consulted when no media origin is stored for the track.
        val legacyVideo = origin == null && (state.optJSONObject("videoOrigins")
            ?.let { origins -> origins.keys().asSequence().any { origins.optString(it) == track.id } }
            ?: false)
        // A missing customCovers object or track entry counts as no custom cover.
        val hasCustomCover = state.optJSONObject("customCovers")?.optBoolean(track.id) ?: false
        needsCatalogArtwork(track, origin, forceRefresh, hasCustomCover, legacyVideo)
    }

    suspend fun enrichArtwork(track: Track, forceRefresh: Boolean): Track? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The check runs under the mutex so two concurrent calls for the same track cannot
                // both pass it and both run the cover step.
                if (!needsCoverEnrichment(track, forceRefresh)) return@withContext null
                // A forced refresh, or a track that already has a cover, drops any stored curated
                // artwork before the cover step runs.
                val discardStoredCurated = forceRefresh || !track.isMissingCover()
                coverStep(track, discardStoredCurated)
            }
        }

    suspend fun findSourceLyrics(track: Track): LyricsFetchResult = withContext(Dispatchers.IO) {
        // Source lookup waits for built-in startup to finish first; with no startup job given, it
        // proceeds at once.
        builtinStartup?.await()
        sources.findLyrics(track)
    }

    override suspend fun cachedTranslation(lyrics: Lyrics, language: String): Lyrics =
        withContext(Dispatchers.IO) { cachedTranslationOnIo(language, lyrics) }

    override suspend fun testConnection(connection: AiConnection): String = withContext(Dispatchers.IO) {
        val message = JSONArray().put(JSONObject().put("role", "user").put("content", "只回复：连接成功"))
        // The low token limit keeps the connection test reply short; only its content text is
        // shown, prefixed by the provider label.
        val response = ask(message, maxTokens = 32, purpose = "connection_test", connection = connection)
        "${connection.provider.label}：${response.optString("content")}"
    }
}
