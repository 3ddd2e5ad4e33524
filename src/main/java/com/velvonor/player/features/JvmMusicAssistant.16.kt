package com.velvonor.player.features

import com.velvonor.player.enrich.MusicArtworkSource
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ArtworkMemoryCache
import com.velvonor.player.platform.MusicAssistantServices
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class JvmMusicAssistant(
    val store: MusicJsonStore,
    val library: MusicLibraryAccess,
    private val artworkSource: MusicArtworkSource
) : MusicAssistantServices {
    override suspend fun matchMissingCovers() = task("补齐曲库缺失封面") {
        // 封面以曲库曲目为单位，同一首重复版本共享一张，避免同名视频各自重复搜索。
        val targets = library.tracks().filter { it.artworkPath.isNullOrBlank() }
            .let(RecommendationPolicy::unique).take(300)
        var done = 0
        targets.forEachIndexed { i, t ->
            currentCoroutineContext().ensureActive()
            status(ImportProgress("补齐曲库缺失封面", t.title, i, targets.size))
            try {
                val updated = coverStep(t, force = false)
                // 只补齐同曲同歌手的视频/重复版本，避免同一专辑里的不同歌曲被错误共享。
                val identity = RecommendationPolicy.identity(t.title, t.artist)
                // Re-read the library after coverStep, so t itself now has artwork and drops out;
                // only still-blank siblings are filled.
                library.tracks()
                    .filter {
                        RecommendationPolicy.identity(it.title, it.artist) == identity &&
                            it.artworkPath.isNullOrBlank() && (it.album == t.album || it.isMissingAlbum())
                    }
                    .forEach { sibling ->
                        library.update(
                            sibling.copy(
                                album = if (sibling.isMissingAlbum()) updated.album else sibling.album,
                                artworkPath = updated.artworkPath
                            )
                        )
                    }
                // Counts only tracks whose own step succeeded; filled siblings are not added.
                done++
            } catch (e: CancellationException) {
                // Rethrow cancellation first, or the generic catch below would swallow it and the
                // loop would keep running after the job was cancelled.
                throw e
            } catch (e: Exception) {
                // 单首匹配失败时跳过，继续处理其余曲目
            }
        }
        message("assistant", "本次匹配到 $done 首专辑封面，其余保留待匹配；未调用聊天模型。")
    }
    private suspend fun coverStep(
        track: Track,
        force: Boolean
    ): Track =
        step("封面匹配 · ${track.title}", "cover", track.id) {
            status(ImportProgress("匹配真实专辑封面", track.title))
            // Fail before searching so the existing artwork is left unchanged.
            if (hasUnidentifiedVideoVersion(track)) {
                throw IllegalStateException("视频标注了不同录音版本，请先核对歌名；已保留现有封面")
            }
            val cover = artworkSource.find(
                SongRequest(track.title, track.artist, track.album),
                force
            ) ?: throw IllegalStateException("未找到可信的专辑封面，已保留现有封面")
            // Check cancellation after the possibly slow lookup and before any library or store
            // write, so a cancelled step persists nothing.
            currentCoroutineContext().ensureActive()
            val path = cover.path.toString()
            // With force the cover may be rewritten at the same path, so drop the in-memory copy
            // to avoid showing the old image.
            if (force) ArtworkMemoryCache.invalidate(path)
            // Keep a real album name; a missing album or the placeholder labels "单曲" and "B 站音乐"
            // take the cover's album when that is non-blank.
            val resolvedAlbum = when { !track.isMissingAlbum() && track.album !in setOf("单曲", "B 站音乐") -> track.album
                cover.album.isNotBlank() -> cover.album
                else -> track.album }
            val updated = track.copy(
                album = resolvedAlbum,
                artworkPath = path
            )
            library.update(updated)
            store.update { root ->
                val origins =
                    root.optJSONObject("mediaOrigins") ?: JSONObject()
                // Start from the stored origin so fields other than album, coverLabel and source
                // survive the rewrite.
                val current = origins.optJSONObject(track.id)?.let {
                    MediaOriginCodec.decode(it)
                } ?: MediaOrigin()
                root.put(
                    "mediaOrigins",
                    origins.put(
                        track.id,
                        MediaOriginCodec.encode(
                            current.copy(
                                album = updated.album,
                                coverLabel = "目录专辑封面",
                                source = cover.source
                            )
                        )
                    )
                )
            }
            restoreState()
            updated
        }
}
