package com.velvonor.player.features

import com.velvonor.player.lyrics.GeneratedLyricsStore
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.lyrics.LyricOffsetStore
import com.velvonor.player.media.MusicVideoSource
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The readyLabel and readyDetail strings hold the idle status text.
 */
class JvmMusicAssistant(
    private val store: MusicJsonStore,
    private val external: Path,
    private val library: MusicLibraryAccess,
    private val imports: MusicAssistantServices,
    private val lyricSource: (suspend (Track) -> LyricsFetchResult)? = null,
    private val bili: MusicVideoSource = BilibiliVideoSource(),
    private val generator: SynchronizedLyricsService? = null,
    private val audioManager: AudioFileManager? = null,
) : MusicAssistantServices {
    private val readyLabel = "就绪"
    private val readyDetail = "等待操作"

    private data class CrawlDownload(val source: String, val track: Track, val file: Path)
    private data class CachedLyricsFile(val id: String, val file: Path)

    private val lyricsRepository = LrclibLyricsRepository(
        external.parent.resolve("lyrics-cache"),
        fetcher = lyricSource,
        generator = generator,
        offsetDirectory = external.resolve("user/lyric-offsets"),
    )

    override suspend fun setCover(track: Track, path: String): Track = task("设置自定义封面") {
        val coverDirectory = store.directory.resolve("custom-artwork")
        Files.createDirectories(coverDirectory)
        val target = coverDirectory.resolve("${UUID.randomUUID()}.cover")
        val prepared = bili.cover(path, target)
            ?: error("无法读取封面图片")
        val size = Files.size(prepared)
        /**
         * Covers smaller than 12 bytes or larger than 10,000,000 bytes are rejected; the temporary
         * target file is left in place when this check fails.
         */
        require(size in 12L..10_000_000L) { "封面无效或超过 10 MB" }
        /**
         * bili.cover may return a different file than the one it was asked for, so that file is
         * copied onto the UUID-named target, which the track then points to.
         */
        if (prepared != target) Files.copy(prepared, target, StandardCopyOption.REPLACE_EXISTING)
        val updated = track.copy(artworkUri = target.toString())
        library.update(updated)
        /**
         * Existing origin data is kept, and only the source fields are overwritten; a track
         * without a recorded origin starts from an empty MediaOrigin.
         */
        val origin = MediaOriginCodec.all(store.read())[track.id] ?: MediaOrigin()
        recordOrigin(
            updated,
            origin.copy(
                sourceUrl = "自选封面",
                sourcePage = "用户选择",
            ),
        )
        /**
         * The customCovers map is created on first use, and it flags each track id as having a
         * cover the user chose.
         */
        store.update { root ->
            val covers = root.optJSONObject("customCovers") ?: JSONObject()
            root.put("customCovers", covers.put(track.id, true))
        }
        updated
    }

    private suspend fun fetchLyricsStep(
        track: Track,
        force: Boolean = false,
    ): Lyrics = step(
        "歌词获取 · ${track.title}",
        "lyrics",
        track.id,
    ) {
        status(
            ImportProgress(
                "匹配歌曲版本与歌词",
                track.title,
            )
        )
        val result = resolveLyrics(track, force)
        // Anything other than Found fails the step, using the Unavailable message when there is
        // one and the fallback "暂无歌词" otherwise.
        val lyrics = (result as? LyricsFetchResult.Found)?.lyrics
            ?: error((result as? LyricsFetchResult.Unavailable)?.message ?: "暂无歌词")
        // The cache is written only when a custom lyricSource was injected.
        if (lyricSource != null) lyricsRepository.writeCache(track, LyricsFetchResult.Found(lyrics))
        lyrics
    }

    override suspend fun cachedSynchronizedLyrics(track: Track): Lyrics? =
        withContext(Dispatchers.IO) {
            val generatedDirectory = store.directory.resolve("generated-lyrics")
            // Offsets are read from lyrics-cache next to the store directory, which is also where
            // lyricsRepository keeps its cache when store.directory matches external.
            GeneratedLyricsStore.read(generatedDirectory, track)?.let {
                LyricOffsetStore.apply(
                    store.directory.parent.resolve("lyrics-cache"),
                    track,
                    it,
                )
            }
        }

    override suspend fun generateSynchronizedLyrics(
        track: Track,
        lyrics: Lyrics?,
    ): Lyrics? = task("生成同步歌词") {
        generateLyricsInternal(track, lyrics)
    }
}
