package com.velvonor.player.features

import com.velvonor.player.enrich.MusicArtworkSource
import com.velvonor.player.media.BilibiliClient
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.media.MusicVideoSource
import com.velvonor.player.media.SongIdentityResolver
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.model.hasRecordingVariant
import com.velvonor.player.platform.MusicAssistantServices
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("TooGenericExceptionCaught")
class JvmMusicAssistant : MusicAssistantServices {
    internal val store: MusicJsonStore = MusicJsonStore
    private val musicDirectory: Path = MusicLibraryPaths.audioDirectory()

    internal val library: MusicLibraryAccess = DirectoryMusicLibrary(musicDirectory)
    private val artworkSource = MusicArtworkSource(directoryTracks = library::tracks)
    @Volatile
    internal var cachedSettings: MusicFeatureSettings? = null
        private set

    private val bili: MusicVideoSource = BilibiliClient(MusicFeatureSettings.DEFAULT_USER_AGENT, artworkSource)
    private val managedStorage = ManagedMusicStorage(musicDirectory, MusicLibraryPaths.cacheDirectory())

    private var recommendationAcquiring = false

    private suspend fun downloadAudio(request: VideoImportRequest): Track {
        checkAutomaticDownloadNetwork()
        require(request.title.isNotBlank() && request.artist.isNotBlank()) { "请填写歌名和歌手" }
        val video = bili.inspect(request.link)
        val origin = "${video.bvid}:${video.cid}"
        // Maps "bvid:cid" to a track id so the same video part imported twice reuses the existing
        // track instead of downloading again.
        val originId = store.read().optJSONObject("videoOrigins")?.optString(origin)
        val previous = library.tracks().firstOrNull { it.id == originId }
        // The earlier track is reused only if its audio file still exists; otherwise the import
        // runs again and the new audio is adopted into the earlier track.
        if (previous != null && library.audioAvailable(previous)) {
            // A truncated title or artist is replaced only by a request value that is itself not
            // truncated.
            val corrected = previous.copy(
                title = if (SongIdentityResolver.truncated(previous.title) && !SongIdentityResolver.truncated(request.title)) request.title else previous.title,
                artist = if (SongIdentityResolver.truncated(previous.artist) && !SongIdentityResolver.truncated(request.artist)) request.artist else previous.artist
            )
            if (corrected != previous) library.update(corrected)
            addToPlaylist(request.playlistId, listOf(corrected))
            return corrected
        }

        Files.createDirectories(musicDirectory)
        val stage = Files.createTempDirectory(musicDirectory, ".video-import-")

        try {
            val raw = bili.download(
                video,
                stage.resolve("audio.source"),
                ::status
            )

            // 磁盘空间检查：原始音频 + 转码产物预留
            val settingsSnap = cachedSettings ?: settings()
            // Reserves twice the raw size to cover the source plus the transcoded output; with a
            // 40 MB download, 80 MB must fit in the budget.
            managedStorage.checkBudget(Files.size(raw) * 2, recommendationAcquiring, settingsSnap.temporaryStorageMb)

            val customCover = request.cover.isNotBlank() && request.cover != video.coverUrl
            var coverFailureReason = "未找到可信的专辑封面"
            val ambiguousRecordingVersion = hasRecordingVariant(video.title) && !hasRecordingVariant(request.title)
            if (ambiguousRecordingVersion) {
                coverFailureReason = "视频标注了不同录音版本，请先核对歌名"
            }
            // A custom cover or a title that hides a different recording version skips the
            // catalogue lookup entirely, so a mismatched album cover can never be attached.
            val albumCover = if (customCover || ambiguousRecordingVersion) null else try {
                withTimeoutOrNull(12_000) { // 12 秒整体超时，防卡死
                    artworkSource.find(SongRequest(request.title, request.artist, request.album), false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                coverFailureReason = error.message ?: coverFailureReason
                null
            }
            val cover = albumCover?.path ?: bili.cover(
                request.cover.ifBlank { video.coverUrl },
                stage.resolve("cover.jpg")
            )    // 无可信专辑封面时使用自选封面或视频封面
            val settings = settingsSnap
            val preservedExtension = if (request.preserveAudio || settings.preserveOriginalAudio)
                Mp3Import.originalExtension(raw)
            else null
            // A catalogue album replaces the requested one only when the request left it blank or
            // used a placeholder name such as "单曲".
            val album = when {
                albumCover == null -> request.album
                request.album.isNotBlank() &&
                    request.album !in setOf("单曲", "B 站音乐", "未知专辑") -> request.album
                albumCover.album.isNullOrBlank() -> request.album
                else -> albumCover.album
            }
            val effective = request.copy(
                album = album,
                preserveAudio = preservedExtension != null
            )

            // Keeps the source container when original audio is preserved; otherwise the output is
            // always mp3, and the recorded format and lossless flag follow the same choice.
            val encoded = stage.resolve("output.${preservedExtension ?: "mp3"}")

            status(
                ImportProgress("保存音轨与歌曲信息", request.title)
            )
            library.transcode(raw, encoded, effective, cover)

            // Checks for cancellation after the potentially long transcode, before anything is
            // written to the library or store.
            currentCoroutineContext().ensureActive()

            require(
                Files.isRegularFile(encoded) && Files.size(encoded) > 0
            ) { "音频处理没有生成文件" }
            val track = library.importAudio(
                encoded,
                effective,
                cover
            ).let { imported ->
                previous?.let { library.adoptRestoredAudio(it, imported) } ?: imported
            }

            // 导入后按实际音频时长判定剪辑碎片
            val durationSec = durationTextToSeconds(track.durationText)
            val isSkit = listOf("intro", "outro", "skit", "prelude", "interlude", "前奏", "尾奏", "序曲", "间奏", "伴奏", "铃声").any { request.title.contains(it, ignoreCase = true) }
            // During recommendation fetching, tracks of 1 to 59 seconds are rejected unless the
            // title names an intro, skit, ringtone or similar; a duration of 0 is not rejected.
            if (recommendationAcquiring && durationSec in 1..59 && !isSkit) {
                // 时长不足 → 疑为剪辑片段
                throw IllegalStateException("推荐音频时长仅 ${durationSec} 秒，疑为剪辑片段，已排除")
            }

            // The origin mapping is written only after the track passes every check, so a rejected
            // clip leaves no "bvid:cid" entry behind.
            store.update { it.optJSONObject("videoOrigins")?.put(origin, track.id) }
            recordOrigin(
                track,
                MediaOrigin(
                    "B 站 · ${video.uploader}",
                    "bilibili",
                    request.link,
                    effective.album,
                    acquisitionEvidence = if (BilibiliClient.disallowedVersion(video.title)) "手动视频导入 · 需核对版本" else "录音室候选（未核验）",
                    originalTitle = "视频：${video.title.take(180)}",
                    coverSource =
                        when {
                            // The order matters: a custom cover is always reported as chosen, even
                            // though a video thumbnail is also downloaded for it.
                            customCover -> "自选封面"
                            albumCover != null -> "目录专辑封面"
                            cover != null -> "视频缩略图"
                            else -> "待匹配"
                        },
                    recordingEvidence = albumCover?.source.orEmpty(),
                    containerFormat = preservedExtension ?: "mp3",
                    losslessOriginal = preservedExtension != null,
                    importedAtEpochMillis = System.currentTimeMillis()
                )
            )
            // 推荐获取中 → 记录待定推荐
            if (recommendationAcquiring) recordPendingRecommendation(track.id)
            if (customCover) {
                store.update {
                    it.optJSONObject("coverSources")?.put(
                        track.id,
                        true
                    )
                }
            }
            addToPlaylist(request.playlistId, listOf(track))
            coroutineScope {
                if (!customCover && albumCover == null) {
                    status(ImportProgress(coverFailureReason, track.title))
                }
            }
            return track
        } finally {
            // Deletes children before parents by walking the stage in reverse path order, so each
            // directory is empty when removed; runs on success, failure and cancellation alike.
            Files.walk(stage).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
        }
    }
}
