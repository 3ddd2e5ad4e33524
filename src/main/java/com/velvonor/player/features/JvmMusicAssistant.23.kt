package com.velvonor.player.features

import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest
import com.velvonor.player.platform.MusicAssistantServices
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class JvmMusicAssistant : MusicAssistantServices {
    private val store = MusicJsonStore(AppDirectories.musicAssistantFile())
    private val manager = PlatformManager()
    private val library = MusicLibraryAccess(store, manager)
    private val mutableState = MutableStateFlow(loadSanitizedState(store))
    private val journal = MusicTaskJournal("jvm:$this")
    private val activeStep = ThreadLocal<ActiveStep?>()

    private fun loadSanitizedState(store: MusicJsonStore): MusicAssistantState {
        val loaded = loadAndRepairState(AppDirectories.musicAssistantFile(), store)
        return loaded.sanitized()
    }

    override suspend fun confirmScreenshotImport(
        draftId: String,
        playlists: List<ScreenshotPlaylistDraft>
    ) = task("导入已核对的截图歌单") {
        val draft = state.value.screenshotDraft
            ?.takeIf { it.id == draftId }
        require(draft != null) { "识别结果已过期，请重新选择截图" }
        require(playlists.size in 1..20 && playlists.all {
            it.tracks.size in 1..300
        }) { "请选择有效歌曲，每个歌单最多 300 首" }
        require(playlists.all { playlist ->
            playlist.name.isNotBlank() &&
                playlist.name.length <= 80 &&
                playlist.tracks.all { track ->
                    track.title.isNotBlank() &&
                        track.artist.isNotBlank() &&
                        track.title.length <= MAX_SCREENSHOT_FIELD_CHARS &&
                        track.artist.length <= MAX_SCREENSHOT_FIELD_CHARS &&
                        track.album.length <= MAX_SCREENSHOT_FIELD_CHARS
                }
        }) { "请补全歌单名、歌名和歌手，并检查文字长度" }
        var totalAdded = 0
        var processed = 0
        // Duplicates within one playlist are dropped by title and artist identity; the same song
        // in two playlists is still imported twice.
        val sources = playlists.map { playlist ->
            playlist.copy(tracks = playlist.tracks.distinctBy {
                RecommendationPolicy.identity(it.title, it.artist)
            })
        }
        // A fresh id keeps the saved recovery draft distinct from the draft being confirmed, so
        // the draftId check above rejects a second confirm of the same recognition.
        val recoveryId = UUID.randomUUID().toString()
        var recoveryDraft = draft.copy(id = recoveryId, playlists = sources, warning = null)
        // Stores only playlists that still have pending tracks; clears the saved draft once none remain.
        fun persistRecovery() {
            val retained = recoveryDraft.copy(
                playlists = recoveryDraft.playlists.filter { it.tracks.isNotEmpty() }
            ).takeIf { it.playlists.isNotEmpty() }
            store.update { root ->
                if (retained == null) root.remove("screenshotDraft")
                else root.put("screenshotDraft", ScreenshotDraftCodec.encode(retained))
            }
            mutableState.value = mutableState.value.copy(screenshotDraft = retained)
        }
        // Saved before any import, so an interrupted run leaves every deduplicated track pending
        // for retry.
        persistRecovery()
        val total = sources.sumOf { it.tracks.size }
        val failures = mutableListOf<String>()
        // The root step id must be read here, in the task body, before any nested step runs;
        // importTrack reports progress against it after its own step has finished.
        val rootId = checkNotNull(activeStep.get()?.rootId) { "任务上下文已丢失" }
        suspend fun importTrack(listIndex: Int, id: String, track: SongRequest) {
            currentCoroutineContext().ensureActive()
            // total is at least 1 because every playlist keeps at least one track after dedup, so
            // the fraction never divides by zero.
            status(ImportProgress("导入截图歌单", "${track.artist} - ${track.title}", processed, total, processed.toFloat() / total))
            val imported = try {
                step(
                    title = "歌曲 · ${track.artist} - ${track.title}",
                    kind = "song",
                    payload = JSONObject()
                        .put("title", track.title)
                        .put("artist", track.artist)
                        .put("album", track.album)
                        .put("playlistId", id)
                ) {
                    // Any lookup exception, or a result that is not exactly one match, becomes the
                    // same "not found" failure.
                    val result = runCatching { matchPublic(listOf(track)).singleOrNull() }.getOrNull()
                        ?: error("没有找到匹配歌曲")
                    if (result.isAccessible) {
                        if (!result.cached) downloadWithRetry(result, track.title, track.artist, null)
                    } else {
                        error("歌曲不可播放")
                    }
                    createLinkedOnlinePlaylist(id, track.title, track.artist, result.metadata)
                }
                true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures += "${track.title}：${error.message}"
                false
            }
            // Only successful tracks leave the recovery draft, so failed ones stay saved for
            // another attempt.
            if (imported) {
                recoveryDraft = recoveryDraft.copy(
                    playlists = recoveryDraft.playlists.mapIndexed { index, source ->
                        if (index != listIndex) return@mapIndexed source
                        // Tracks are compared by equality, so after dedup this removes exactly the
                        // imported entry from its own playlist.
                        source.copy(tracks = source.tracks.filterNot { it == track })
                    }
                )
                persistRecovery()
                totalAdded++
            }
            processed++
            journal.update(rootId, ImportProgress(
                "导入截图歌单",
                null,
                processed,
                total,
                processed.toFloat() / total,
                statusMessage = "成功 $totalAdded 首 · 未完成 ${failures.size} 首"
            ))
        }

        sources.forEachIndexed { listIndex, playlist ->
            val name = playlist.name.trim()
            // The id depends only on the trimmed name, so importing a playlist with the same name
            // again adds to the existing playlist.
            val id = "playlist-ocr-" + MusicJsonStore.hash(name).take(16)
            // Reuses the playlist with the same name-derived id, creating it if missing.
            if (library.playlists().none { it.id == id }) {
                library.savePlaylists(library.playlists() + Playlist(id, name, "截图导入", emptyList(), id.hashCode()))
            }
            playlist.tracks.forEach { importTrack(listIndex, id, it) }
        }
        journal.update(rootId, message = "成功 $totalAdded 首 · 未完成 ${failures.size} 首")
        // The report lists at most 30 failures, while the count shows them all.
        val report = "\n未完成 ${failures.size} 首：\n" + failures.take(30).joinToString("\n")
        message(
            "assistant",
            "截图歌单处理完成，已匹配或下载 $totalAdded 首。${if (failures.isEmpty()) "" else report}",
            draft.recognition
        )
        Unit
    }

}

private const val MAX_SCREENSHOT_FIELD_CHARS = 180
