package com.velvonor.player.features

import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.lyrics.parseLrc
import com.velvonor.player.lyrics.usableTimeline
import com.velvonor.player.media.BilibiliClient
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.CancellationException
import kotlin.io.path.fileSize
import kotlin.jvm.Volatile
import kotlin.math.abs
import org.json.JSONObject

class JvmMusicAssistant : MusicAssistantServices {
    private val json = MusicJsonStore().also { it.initialize() }
    private val musicDir = LocalMediaStorage().getMusicDirectory()
    private val library = MusicLibraryAccess(json, musicDir).also { it.initialize() }
    private val lyricsService = LrclibLyricsRepository().also { it.initialize() }
    private var sourceService = MusicSourceRegistry(json)
    private val managedStorage = ManagedMusicStorage(json, musicDir)
    @Volatile private var cachedSettings: MusicFeatureSettings? = null
    private var recommendationAcquiring = false

    private suspend fun importSourceAudio(input: SourceSong, playlistId: String): Track {
        checkAutomaticDownloadNetwork()
        // The listing title is checked here and the detail title again after details load, since
        // either may reveal a non-studio version.
        require(!BilibiliClient.disallowedVersion("${input.title} ${input.version}")) { "自动下载已排除 MV、现场、翻唱及剪辑版本" }
        val key = "${input.sourceId}:${input.id}"
        val mappedTrack = json.read().optJSONObject("sourceOrigins")?.optString(key)
        val existing = library.tracks().firstOrNull { it.id == mappedTrack }
        // A source song already mapped to a track with playable audio is reused instead of
        // downloaded again. A mapped track without audio falls through and is re-adopted after
        // import.
        if (existing != null && library.audioAvailable(existing)) {
            addToPlaylist(playlistId, listOf(existing))
            return existing
        }
        val song = sourceService.details(input)
        require(!BilibiliClient.disallowedVersion("${song.title} ${song.version}")) { "歌源详情显示为非录音室候选，已停止" }
        val raw = song.raw
        require(!JSONObject(raw).optBoolean("isPreview") && !JSONObject(raw).optBoolean("isTrial")) { "歌源只提供试听片段" }
        val sourceName = sourceService.list().firstOrNull { it.id == song.sourceId }?.name ?: error("歌源已卸载")
        Files.createDirectories(musicDir)
        val temp = Files.createTempDirectory(musicDir, ".source-import-")
        try {
            val media = sourceService.media(song)
            status(ImportProgress("下载专辑单曲", song.title))
            sourceService.network.download(media.getString("url"), temp.resolve("audio.source"), media.optJSONObject("headers") ?: JSONObject())
            val settings = cachedSettings ?: settings()
            // The budget is checked against twice the downloaded size, leaving room for the
            // transcoded copy beside the source file.
            managedStorage.checkBudget(temp.resolve("audio.source").fileSize() * 2, recommendationAcquiring, settings.temporaryStorageMb)
            val audioExtension = if (settings.preserveOriginalAudio) Mp3Import.originalExtension(temp.resolve("audio.source")) else null
            val extension = audioExtension ?: "mp3"
            var cover: Path? = null
            val coverUrl = song.artwork
            if (coverUrl.startsWith("https://") || coverUrl.startsWith("http://")) {
                val coverTemp = temp.resolve("album.cover")
                try {
                    sourceService.network.download(coverUrl, coverTemp, limit = 10L * 1024 * 1024)
                    // The download limit is 10 MiB but this check caps at 10,000,000 bytes, so the
                    // stricter decimal bound applies.
                    require(coverTemp.fileSize() <= 10_000_000L) { "封面超过大小限制" }
                    require(coverTemp.validArtwork()) { "歌源封面不是有效图片" }
                    cover = coverTemp
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    cover = null
                }
            }
            val request = VideoImportRequest("", song.title, song.artist, song.album, playlistId = playlistId, keepOriginalFormat = audioExtension != null)
            val output = temp.resolve("output.$extension")
            library.transcode(temp.resolve("audio.source"), output, request, cover)
            var imported = library.importAudio(output, request, cover)
            // Keeps the earlier track's identity when its audio had gone missing, so the mapping
            // and playlists stay valid.
            if (existing != null) imported = library.adoptRestoredAudio(existing, imported)
            val expectedSeconds = song.durationSeconds
            val actualSeconds = durationTextToSeconds(imported.durationText)
            val hostileMarkers = listOf("intro", "outro", "skit", "prelude", "interlude", "前奏", "尾奏", "序曲", "间奏", "伴奏", "铃声")
            val shortClip = hostileMarkers.any { song.title.contains(it, ignoreCase = true) }
            // A track of 1 to 59 seconds is treated as a preview clip unless its title carries an
            // intro, interlude or similar marker; zero means no readable duration and is not
            // rejected here. The origin is still recorded before the error so the track can be
            // inspected.
            if (actualSeconds in 1..59 && !shortClip) {
                recordOrigin(imported, MediaOrigin(sourceName, song.sourceId, song.id, song.album, song.albumId, matchNote = "音频实际仅 $actualSeconds 秒，疑为试听片段", originalFormat = extension, preservesOriginalFormat = audioExtension != null, updatedAtMillis = System.currentTimeMillis()))
                if (recommendationAcquiring) recordPendingRecommendation(imported.id)
                error("下载音频仅 $actualSeconds 秒，判定为残缺试听片段，未加入推荐")
            }
            // Mismatch tolerance is the larger of 8 seconds or 4% of the expected length: a 300 s
            // entry allows 12 s, a 150 s entry allows 8 s. Zero on either side skips the check.
            if (expectedSeconds > 0 && actualSeconds > 0 && abs(expectedSeconds - actualSeconds) > maxOf(8, expectedSeconds / 25)) {
                recordOrigin(imported, MediaOrigin(sourceName, song.sourceId, song.id, song.album, song.albumId, matchNote = "下载时长与目录不符（预期 ${expectedSeconds}s，实际 ${actualSeconds}s），需人工核对", originalFormat = extension, preservesOriginalFormat = audioExtension != null, updatedAtMillis = System.currentTimeMillis()))
                if (recommendationAcquiring) recordPendingRecommendation(imported.id)
                error("下载时长与专辑目录不符，未加入推荐；请在下载与空间中检查")
            }
            // Remember which library track this source song became
            json.update { root ->
                val origins = root.optJSONObject("sourceOrigins") ?: JSONObject().also { root.put("sourceOrigins", it) }
                origins.put(key, imported.id)
            }
            recordOrigin(imported, MediaOrigin(sourceName, song.sourceId, song.id, song.album, song.albumId, version = if (song.version.isNotBlank()) "${song.version}（来源标注）" else "专辑单曲候选", matchNote = "歌源歌曲条目；未做母带鉴定", coverNote = if (cover != null) "歌源专辑封面（来源标注）" else "待匹配", coverSourceName = if (cover != null) sourceName else "", originalFormat = extension, preservesOriginalFormat = audioExtension != null, updatedAtMillis = System.currentTimeMillis()))
            if (recommendationAcquiring) recordPendingRecommendation(imported.id)
            addToPlaylist(playlistId, listOf(imported))
            try {
                val lrc = sourceService.lyrics(song)
                val lyricLines = lrc?.let(::parseLrc).orEmpty()
                if (lyricLines.isNotEmpty()) {
                    val linked = usableTimeline(lyricLines, actualSeconds)
                    // When the timeline does not fit the track length, line timestamps are cleared
                    // and the lyrics are stored unsynced.
                    lyricsService.writeCache(imported, LyricsFetchResult.Found(Lyrics(imported.id, if (linked) lyricLines else lyricLines.map { it.copy(null) }, linked, false, sourceLabel = "$sourceName · 同一歌曲条目")))
                } else fetchLyricsStep(imported)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Lyrics are optional for the import
            }
            if (cover == null) {
                try {
                    coverStep(imported, false)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Cover lookup is optional for the import
                }
            }
            // Re-reads the library so the returned track reflects metadata added by the lyrics and
            // cover steps.
            return library.tracks().firstOrNull { it.id == imported.id } ?: imported
        } finally {
            // Children are deleted before their parent because reverse ordering puts deeper paths
            // first, so the temp directory is removed on success and on every failure.
            Files.walk(temp).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
        }
    }

}
