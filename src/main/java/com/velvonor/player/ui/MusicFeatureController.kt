/*
 * Holds the Compose-observable state for the music features and runs their asynchronous work on
 * the supplied scope, passing requests to the music assistant, the platform services and host
 * callbacks. Settings changes reach the UI state at once and are written through settingsWriter,
 * whose failures are shown in message. Source preview, recommendation restore, AI text lyrics and
 * translation each keep a Job and a generation counter. Starting or cancelling one of them bumps
 * its counter, and a finished request writes state only if the generation it captured is still
 * current.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.AudioDeletionRequest
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.withTranslation
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.platform.PlatformServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Defaults to null, so composables that read it must handle a tree where no controller was
 * provided.
 */
val LocalMusicFeatures = staticCompositionLocalOf<MusicFeatureController?> { null }

class MusicFeatureController(
    val services: PlatformServices,
    private val scope: CoroutineScope
) {
    /**
     * Errors from queued writes are reported through message instead of being thrown to the
     * caller.
     */
    private val settingsWriter = PersistenceQueue(scope) { error ->
        message = "设置保存失败：${error.message}"
    }
    suspend fun finishPersistence() { settingsWriter.closeAndJoin() }
    var settings by mutableStateOf(MusicFeatureSettings())
    var loaded by mutableStateOf(false)
    var message by mutableStateOf("")
    var showVideoImport by mutableStateOf(false)
    var library by mutableStateOf(emptyList<Track>())
    var playlists by mutableStateOf(emptyList<Playlist>())
    var player by mutableStateOf(PlayerState())
    var lyrics by mutableStateOf<LyricsUiState>(LyricsUiState.Idle)
    var reasonTrack by mutableStateOf<Track?>(null)
    var translated by mutableStateOf<Lyrics?>(null)
    private var translationJob: Job? = null
    /**
     * Bumped by cancelTranslation and translate; a translation request or cache read applies its
     * result only while the value it captured still equals this one.
     */
    private var translationGeneration = 0L
    var translating by mutableStateOf(false)
    var translationError by mutableStateOf("")
    var generatedLyrics by mutableStateOf<Lyrics?>(null)
    var generatingLyrics by mutableStateOf(false)
    var generatingTextLyrics by mutableStateOf(false)
    var textLyricsError by mutableStateOf("")
    private var textLyricsJob: Job? = null
    /**
     * Bumped by cancelTextLyrics and generateTextLyrics; reloadGeneratedLyrics and the generation
     * job drop their results once it has moved on.
     */
    private var textLyricsGeneration = 0L
    var showGenerateLyrics by mutableStateOf(false)
    var showOverlayPermissionPrompt by mutableStateOf(false)
    var hiddenScreenshotDraftId: String? by mutableStateOf(null)
    /**
     * Host-supplied hooks; until they are replaced they are no-ops, so reloads, playback, queueing
     * and navigation do nothing.
     */
    var onReload: suspend () -> Unit = {}
    var beforeTask: suspend () -> Unit = {}
    var onPlay: (Track, List<Track>) -> Unit = { _, _ -> }
    private var recommendationPlayJob: Job? = null
    /**
     * Lets a restore that finishes late see that a newer playRecommendation call has superseded
     * it.
     */
    private var recommendationPlayGeneration = 0L
    var onQueueNext: (Track) -> Unit = {}
    var onAppendQueue: (List<Track>) -> Unit = {}
    var onNavigate: (LibraryDestination) -> Unit = {}
    var onAction: suspend (AssistantAction) -> Unit = {}
    var onToggleBalance: () -> Unit = {}
    var searchQuery by mutableStateOf("")
    var searchOnline by mutableStateOf(false)
    var searchFocusRequest by mutableStateOf(0)
    var instantNavigation by mutableStateOf(false)
    var onlineResults by mutableStateOf(emptyList<SourceSong>())
    var onlineResultQuery by mutableStateOf("")
    var onlineError by mutableStateOf("")
    var previewId by mutableStateOf<String?>(null)
    private var previewJob: Job? = null
    /**
     * Incremented by startPreview and stopPreview; a preview job cleans up only while its captured
     * value still matches.
     */
    private var previewGeneration = 0
    var unavailableOrigins by mutableStateOf(emptySet<String>())
    /**
     * Read on every access, so each call sees the current services.musicAssistant; calls written
     * with ?. are skipped while it is null.
     */
    val assistant: MusicAssistantServices? get() = services.musicAssistant

    /**
     * Runs operation after clearing message, passing through settingsWriter and running
     * beforeTask, and returns the Job. Cancellation and other exceptions are turned into a message
     * here instead of reaching the scope.
     */
    fun launch(operation: suspend () -> Unit) = scope.launch {
        try {
            message = ""
            settingsWriter.run {}
            beforeTask()
            operation()
        } catch (error: CancellationException) {
            message = "已取消；已完成的歌曲保留"
            // NonCancellable lets these suspending calls run even though this coroutine is already
            // cancelled; without it they would fail immediately.
            withContext(NonCancellable) {
                runCatching { assistant?.clearSourcePreview() }
                recommendationPlayJob?.cancel()
                recommendationPlayJob = null
                // If saving fails, this message replaces the cancellation message so the user sees
                // the save error.
                runCatching {
                    assistant?.saveSettings(settings)
                    assistant?.updateLibrarySnapshot(library, playlists)
                }.onFailure {
                    message = "已保存取消前的选择，但会话自动保存失败：${it.message}"
                }
            }
        } catch (error: Exception) {
            // A failure with no message falls back to a generic text.
            message = error.message ?: "操作失败"
        }
    }

    suspend fun load() {
        // A missing assistant yields default settings, so loaded still becomes true.
        val loadedSettings = assistant?.settings() ?: MusicFeatureSettings()
        settings = loadedSettings
        loaded = true
        services.configureBackgroundRecommendations(settings)
    }

    /**
     * The UI sees value at once, while saving and reconfiguring background recommendations are
     * queued on settingsWriter under the key music.settings.
     */
    fun save(value: MusicFeatureSettings) {
        settings = value
        settingsWriter.submitLatest("music.settings") {
            assistant?.saveSettings(value)
            services.configureBackgroundRecommendations(value)
        }
    }

    /**
     * Stops any preview and clears earlier results first, so a failed search never leaves the
     * previous query's rows on screen. The trimmed query is both stored and sent. Cancellation is
     * rethrown for launch to handle. Other errors go to onlineError instead of message.
     */
    fun searchSources(query: String) = launch {
        stopPreview()
        onlineError = ""
        onlineResults = emptyList()
        onlineResultQuery = query.trim()
        try { onlineResults = assistant?.searchSources(onlineResultQuery).orEmpty() }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) { onlineError = error.message ?: "在线搜索未完成，请重试" }
    }

    /**
     * Cancels any running preview, then takes a new generation. previewId is built as sourceId:id,
     * so source a with song 7 gives a:7.
     */
    fun startPreview(song: SourceSong) {
        stopPreview()
        val generation = ++previewGeneration
        previewId = "${song.sourceId}:${song.id}"
        previewJob = scope.launch {
            try {
                message = ""
                settingsWriter.run {}
                beforeTask()
                val path = assistant?.prepareSourcePreview(song) ?: error("试听服务尚未准备好")
                // If another start or stop happened while the preview was being prepared, the
                // stale path is not played.
                if (generation != previewGeneration) return@launch
                services.setPlaying(false)
                services.previewAudio(path)
                // Keeps the job open for 30 seconds, after which the finally block stops playback,
                // so a preview lasts at most that long.
                delay(30_000)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == previewGeneration) message = error.message ?: "操作失败"
            } finally {
                // Only the current generation cleans up, so a superseded job cannot clear
                // previewId for the preview that replaced it.
                if (generation == previewGeneration) {
                    services.stopAudioPreview()
                    previewId = null
                    // 清理在取消后也须完成
                    withContext(NonCancellable) { assistant?.clearSourcePreview() }
                }
            }
        }
    }

    /**
     * Bumping the generation first makes the cancelled job's finally block skip its cleanup, so
     * the cleanup is done here instead. clearSourcePreview is launched because this function is
     * not suspending.
     */
    fun stopPreview() {
        previewGeneration += 1
        previewJob?.cancel()
        previewJob = null
        services.stopAudioPreview()
        previewId = null
        scope.launch { assistant?.clearSourcePreview() }
    }

    /**
     * Each call cancels the previous restore and takes a new generation. A track with a non-blank
     * sourceUri plays at once. Otherwise its download is restored, the library is reloaded, and
     * then the restored track is played.
     */
    fun playRecommendation(track:Track, tracks:List<Track>) {
        val generation = ++recommendationPlayGeneration
        recommendationPlayJob?.cancel()
        recommendationPlayJob = null
        // 已有音源时直接播放，否则先恢复下载再播放。
        if (!track.sourceUri.isNullOrBlank()) { onPlay(track, tracks); return }
        message = ""
        recommendationPlayJob = scope.launch {
            try {
                settingsWriter.run {}
                beforeTask()
                val restored = assistant?.restoreDownload(track.id) ?: error("下载服务不可用")
                // Checks for cancellation after each suspending step, so a cancelled restore
                // neither reloads nor plays.
                ensureActive()
                onReload()
                ensureActive()
                // Only the matching id is swapped, so the list [a, b, c] with b restored becomes
                // [a, restored b, c].
                if (generation == recommendationPlayGeneration) onPlay(restored, tracks.map { if (it.id == track.id) restored else it })
            }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) { if (generation == recommendationPlayGeneration) message = error.message ?: "恢复下载未完成" }
            finally { if (generation == recommendationPlayGeneration) recommendationPlayJob = null }
        }
    }

    /**
     * Permission is checked only when turning the overlay on, and turning it off always saves.
     * Without overlay permission, the prompt flag is raised and settings stay unchanged.
     */
    fun toggleFloatingLyrics() {
        if (!settings.floatingLyrics && !services.canDrawOverlays()) {
            showOverlayPermissionPrompt = true
            return
        }
        save(settings.copy(floatingLyrics = !settings.floatingLyrics))
    }

    /**
     * Cached lyrics are applied only if the same track is still playing, the text-lyrics
     * generation has not moved on, and no text generation is running.
     */
    suspend fun reloadGeneratedLyrics() {
        val track = player.currentTrack ?: return
        // 切歌或重新生成后丢弃过期的读取结果
        val generation = textLyricsGeneration
        val result = assistant?.cachedSynchronizedLyrics(track)
        if (player.currentTrack?.id == track.id && generation == textLyricsGeneration && !generatingTextLyrics) {
            generatedLyrics = result
        }
    }

    /**
     * Bumping the generation makes the cancelled job's finally block skip, so its flags are reset
     * here instead.
     */
    fun cancelTextLyrics() {
        textLyricsGeneration += 1
        textLyricsJob?.cancel()
        textLyricsJob = null
        generatingTextLyrics = false
        textLyricsError = ""
    }

    /**
     * Refused while either kind of lyric generation runs, and for track ids starting with
     * together:. Any translation in flight is cancelled, because new lyrics would make it stale.
     */
    fun generateTextLyrics() {
        val track = player.currentTrack ?: return
        if (generatingTextLyrics || generatingLyrics || track.id.startsWith("together:")) return
        cancelTranslation()
        val generation = ++textLyricsGeneration
        generatingTextLyrics = true
        textLyricsError = ""
        textLyricsJob = scope.launch {
            try {
                settingsWriter.run {}
                // A null from requestAiLyrics becomes an exception, which the catch below reports
                // with the generic text.
                val result = services.requestAiLyrics(track) ?: error("AI 歌词生成不可用")
                ensureActive()
                // Applied only for the latest request on the same track. A Found result also
                // clears the old translation, which was made for other lyrics.
                if (generation == textLyricsGeneration && player.currentTrack?.id == track.id) {
                    when (result) {
                        is LyricsFetchResult.Found -> {
                            generatedLyrics = result.lyrics
                            translated = null
                        }
                        is LyricsFetchResult.Unavailable -> textLyricsError = result.message
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == textLyricsGeneration && player.currentTrack?.id == track.id) {
                    textLyricsError = "AI 歌词生成未完成，请检查模型配置或网络后重试"
                }
            } finally {
                // A superseded job leaves the flag and job fields alone, because they now belong
                // to the newer request or were already reset by cancelTextLyrics.
                if (generation == textLyricsGeneration) {
                    generatingTextLyrics = false
                    textLyricsJob = null
                }
            }
        }
    }

    /**
     * Runs through launch, so errors go to message. It has no generation counter, and a track
     * change is its only stale check. Ready lyrics, if any, are passed to the assistant as input.
     */
    fun generateLyrics() {
        val track = player.currentTrack ?: return
        if (generatingLyrics || generatingTextLyrics) return
        cancelTranslation()
        generatingLyrics = true
        launch {
            try {
                val existingLyrics = (lyrics as? LyricsUiState.Ready)?.lyrics
                val result = assistant?.generateSynchronizedLyrics(track, existingLyrics)
                if (player.currentTrack?.id == track.id) {
                    generatedLyrics = result
                    translated = null
                }
            } finally {
                // Runs on success, failure and cancellation alike, because launch catches those
                // only after this block.
                generatingLyrics = false
            }
        }
    }

    /**
     * Also called before either kind of lyric generation, so a translation of the old lyrics
     * cannot land after the new ones.
     */
    private fun cancelTranslation() {
        // 作废进行中的翻译请求
        translationGeneration += 1
        translationJob?.cancel()
        translationJob = null
        translating = false
        translationError = ""
    }

    /**
     * True only when current belongs to the playing track, target equals the configured language
     * trimmed and cut to 40 characters (" fr " compares as "fr"), and the lyrics on screen have
     * the same line texts. It is rechecked after every await because any of these may change
     * meanwhile.
     */
    private fun translationMatches(
        current: Lyrics,
        target: String,
    ): Boolean {
        if (player.currentTrack?.id != current.trackId ||
            settings.translationLanguage.trim().take(40) != target
        ) return false
        val activeLyrics = (lyrics as? LyricsUiState.Ready)?.lyrics
            ?.takeIf { it.trackId == current.trackId }
        // 同一 trackId 下歌词各行文本也须一致。
        return activeLyrics?.lines?.map { it.text } == current.lines.map { it.text }
    }

    /** 只接受与原歌词逐行一致的译文；否则返回 null。 */
    fun translatedLyrics(original: Lyrics): Lyrics? {
        val stored = translated ?: return null
        // Checks track, language and line texts as translationMatches does, then copies each
        // stored translatedText onto original, using an empty string where a line has none.
        return stored.takeIf {
            it.trackId == original.trackId &&
                original.trackId == player.currentTrack?.id &&
                it.language == settings.translationLanguage.trim().take(40) &&
                it.lines.map { line -> line.text } == original.lines.map { line -> line.text }
        }?.let { aligned ->
            original.withTranslation(
                aligned.lines.map { it.translatedText.orEmpty() },
                aligned.language.orEmpty(),
            )
        }
    }

    /**
     * Drops any running request and the current translation, then loads the cached translation for
     * the ready lyrics.
     */
    suspend fun reloadTranslation() {
        cancelTranslation()
        translated = null
        val current = (lyrics as? LyricsUiState.Ready)?.lyrics ?: return
        val target = settings.translationLanguage.trim().take(40)
        // Captured without incrementing, so any later cancelTranslation or translate call
        // invalidates this read.
        val generation = translationGeneration
        try {
            val cached = assistant?.cachedTranslation(current, target)
            if (generation == translationGeneration && translationMatches(current, target)) translated = cached
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            if (generation == translationGeneration && translationMatches(current, target)) translationError = "本地译文加载失败，请点击翻译重试"
        }
    }

    /**
     * Skipped while a translation or either kind of lyric generation runs, and when the ready
     * lyrics belong to another track. force is passed through to the assistant.
     */
    fun translate(force: Boolean = false) {
        val current = (lyrics as? LyricsUiState.Ready)?.lyrics ?: return
        val track = player.currentTrack ?: return
        if (translating || generatingTextLyrics || generatingLyrics || current.trackId != track.id) return
        val target = settings.translationLanguage.trim().take(40)
        val generation = ++translationGeneration
        translating = true
        translationError = ""
        // The job is stored so cancelTranslation can stop it.
        val job = scope.launch { translateLyrics(target, track, current, force, generation) }
        translationJob = job
    }

    // Results only reach the UI while this request is still the latest one.
    private suspend fun translateLyrics(
        target: String,
        track: Track,
        lyrics: Lyrics,
        force: Boolean,
        generation: Long
    ) {
        try {
            // A blank target throws IllegalArgumentException, which the generic failure branch
            // below shows with this text.
            require(target.isNotBlank()) { "请先在「语言与显示」中填写翻译目标语言" }
            settingsWriter.run { }
            beforeTask()
            val result = checkNotNull(assistant) { "歌词翻译服务尚未准备好，请重新打开应用后重试" }.translate(
                track,
                lyrics,
                target,
                force
            )
            // Stops here if the coroutine was cancelled during the request, so the result is never
            // applied.
            currentCoroutineContext().ensureActive()
            // 只接受与原歌词逐行一致的译文
            val translatedLyrics = result.takeIf {
                // A result with a different trackId, language or line texts becomes null and is
                // reported below as failing the line check.
                it.trackId == lyrics.trackId &&
                    it.language == target &&
                    it.lines.map(LyricLine::text) == lyrics.lines.map(LyricLine::text)
            }
            if (generation == translationGeneration && translationMatches(lyrics, target)) {
                translated = translatedLyrics
                if (translatedLyrics == null) translationError = "翻译结果未通过逐行校验，请重试"
                else if (settings.lyricDisplay == LyricDisplay.Original) {
                    // The first accepted translation switches Original display to Bilingual so it
                    // becomes visible, and other display modes are left as they are.
                    save(settings.copy(lyricDisplay = LyricDisplay.Bilingual))
                }
            }
        } catch (stopped: CancellationException) {
            // The note is set only for the current, still-matching request, and the exception is
            // rethrown so the coroutine still ends as cancelled.
            if (generation == translationGeneration && translationMatches(lyrics, target)) {
                translationError = "翻译已取消，可重试"
            }
            throw stopped
        } catch (exception: Exception) {
            if (generation == translationGeneration && translationMatches(lyrics, target)) {
                val detail = exception.message?.takeIf { it.isNotBlank() } ?: "请检查模型配置或网络后重试"
                translationError = "歌词翻译失败：$detail"
            }
        } finally {
            // A superseded request must not clear translating, which may belong to the newer one.
            if (generation == translationGeneration) {
                translating = false
                translationJob = null
            }
        }
    }

    /** Deletes the files the assistant asked to delete, as confirmed by the user, then reloads. */
    suspend fun confirmAudioDeletion(request: AudioDeletionRequest) {
        // Throws when the assistant is missing, so onReload does not run on that path.
        checkNotNull(assistant) { "音乐助手尚未准备好" }.confirmAudioDeletion(request.id, true)
        onReload()
    }

    /** Declines the pending deletion, so the assistant drops it and deletes nothing. */
    suspend fun dismissAudioDeletion(request: AudioDeletionRequest) {
        // Does nothing when no assistant is available.
        assistant?.confirmAudioDeletion(request.id, false)
    }

    /**
     * reasonTrack is set before the work is launched, so it changes even if the dislike call later
     * fails.
     */
    fun dislike(track: Track) { reasonTrack = track; launch { assistant?.dislike(track); onReload() } }

    /**
     * If setTrackFavorite throws, retain and reload are skipped and launch shows the error in
     * message.
     */
    fun favorite(track: Track) = launch {
        services.setTrackFavorite(track.id, true)
        assistant?.retain(track.id)
        onReload()
    }
}
