package com.velvonor.player.features

import com.velvonor.player.media.BilibiliClient
import com.velvonor.player.media.MusicVideoSource
import com.velvonor.player.media.SongIdentityResolver
import com.velvonor.player.media.SongMetadataLookup
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import java.util.concurrent.CancellationException

class JvmMusicAssistant(
    private val library: MusicLibraryAccess,
) : MusicAssistantServices {
    private val bili: MusicVideoSource = BilibiliClient()
    private val songMetadata = SongMetadataLookup(bili)
    private var sources = MusicSourceRegistry.createDefault()
    @Volatile
    private var cachedSettings: MusicFeatureSettings? = null

    /**
     * Completes a possibly cut-off title or artist, then returns a playable library track,
     * a track imported from a music source, or a Bilibili download as the last resort.
     */
    private suspend fun obtain(request: SongRequest): Track {
        val song = if (
            SongIdentityResolver.truncated(request.title) ||
            SongIdentityResolver.truncated(request.artist)
        ) {
            status(ImportProgress("核对完整歌名", "${request.artist} - ${request.title}"))
            val local = library.tracks().map {
                SongRequest(it.title, it.artist, it.album)
            }
            // Local titles are tried first, then metadata search, then Bilibili video names
            // searched by the truncated prefixes; if none confirms a full name, the user is asked
            // to supply it.
            SongIdentityResolver.choose(request, local)
                ?: SongIdentityResolver.choose(request, songMetadata.search(request))
                ?: SongIdentityResolver.choose(
                    request,
                    SongIdentityResolver.videoNames(
                        request,
                        bili.search(
                            request.copy(
                                title = SongIdentityResolver.prefix(request.title),
                                artist = SongIdentityResolver.prefix(request.artist),
                            ),
                        ),
                    ),
                )
                ?: throw IllegalStateException(
                    "截图中的歌名或歌手被截断，未找到可确认的完整名称，请补充：${request.artist} - ${request.title}",
                )
        } else request
        library.tracks()
            .filter {
                normalize(it.title) == normalize(song.title) &&
                    normalize(it.artist) == normalize(song.artist)
            }
            .forEach { if (library.audioAvailable(it)) return it }
        // The source search is skipped entirely unless at least one enabled source declares the
        // "search" capability.
        val sourceCandidates = if (
            sources.list().any { it.enabled && it.capabilities.contains("search") }
        ) {
            sources.search(
                query = "${song.title} ${song.artist}",
            ).filter { item ->
                RecommendationPolicy.identity(item.title, item.artist) ==
                    RecommendationPolicy.identity(song.title, song.artist) &&
                    !BilibiliClient.disallowedVersion("${item.title} ${item.version}")
            }
        } else {
            emptyList()
        }
        val sourceFailures = mutableListOf<String>()
        sourceCandidates.forEach { item ->
            try {
                // The first candidate that imports returns at once; a failure is recorded and the
                // next candidate is tried, so later sources act only as fallbacks.
                return importSourceInternal(item, null)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val sourceName = sources.list()
                    .firstOrNull { source -> source.id == item.sourceId }
                    ?.name ?: "歌源"
                // Each failure message is cut to 150 characters so the combined error stays
                // readable.
                sourceFailures += "$sourceName：${(error.message ?: "").take(150)}"
            }
        }
        // The cached settings are used when present, which avoids reloading them on every request.
        val config = cachedSettings ?: settings()
        if (!config.bilibiliFallback) {
            throw IllegalStateException(
                if (sourceFailures.isEmpty()) {
                    "歌源没有合格候选，B 站补充来源已关闭"
                } else {
                    "歌源下载未完成，B 站补充来源已关闭。${sourceFailures.take(3).joinToString("；")}"
                },
            )
        }
        // Uploader IDs may be separated by commas, full-width commas, spaces or newlines;
        // non-numeric entries are dropped, and an empty set accepts any uploader.
        val preferred = config.preferredBilibiliUids
            .split(',', '，', ' ', '\n')
            .mapNotNull { it.trim().toLongOrNull() }
            .toSet()
        try {
            val found = bili.search(song.copy(title = SongIdentityResolver.searchTitle(song.title)))
                .firstOrNull {
                    !BilibiliClient.disallowedVersion(it.title) &&
                        (preferred.isEmpty() || it.uploaderId in preferred)
                } ?: throw IllegalStateException(
                    "没有找到可信的录音室候选：${song.artist} - ${song.title}",
                )
            return download(
                VideoImportRequest(
                    videoUrl = "https://www.bilibili.com/video/${found.bvid}?p=${found.page}",
                    title = song.title,
                    artist = song.artist,
                    album = song.album.ifBlank { "单曲" },
                    coverUrl = found.coverUrl,
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // With no source failures the Bilibili error is thrown unchanged; otherwise both
            // causes are combined, with at most three source messages and 250 characters of the
            // Bilibili message.
            if (sourceFailures.isEmpty()) throw error
            throw IllegalStateException(
                "歌源下载未完成：${sourceFailures.take(3).joinToString("；")}。" +
                    "B 站补充来源：${(error.message ?: "").take(250)}",
                error,
            )
        }
    }

}
