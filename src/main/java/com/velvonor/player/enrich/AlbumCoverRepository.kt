/*
 * Finds an album cover for a song by asking catalog sources in turn and keeping the first match
 * whose artwork file can be saved, then caches the hit, or a short-lived miss, in the JSON store.
 * find cleans the title, checks the cache unless forced, and walks the sources. Each result must
 * pass matches before its artwork URL is used. searchQq and parseQqCatalog supply one of the
 * default sources, and all comparisons go through normalize.
 */
package com.velvonor.player.enrich

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.io.readUpTo
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.catalogTrackTitle
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AlbumCoverRepository internal constructor(
    private val store: MusicJsonStore,
    private val catalogSources: List<suspend (SongRequest) -> MetadataEnricher.OnlineSearchResult?>? = null,
    private val saveArtwork: (suspend (albumKey: String, url: String) -> String?)? = null,
) : MusicArtworkSource {
    /**
     * Artwork files are named "<hash>.cover" from artist and album, so songs from one album share
     * a single file.
     */
    private val directory = store.directory.resolve("album-artwork")
    /**
     * Only searchItunes, searchKugou and downloadAndSaveArtwork of this enricher are called here.
     */
    private val lookup = MetadataEnricher(
        artworkDirectory = directory,
        lyricsRepository = LrclibLyricsRepository(store.directory.resolve("unused-lyrics")),
    )
    /**
     * Case-insensitive, and used only to rank compilation-style album names last in
     * parseQqCatalog.
     */
    private val compilationTitle = Regex("(?i)greatest hits|the best of|精选|合辑|合集|金曲")
    override suspend fun find(song: SongRequest, force: Boolean): AlbumCover? = withContext(Dispatchers.IO) {
        val request = song.copy(title = catalogTrackTitle(song.title, song.artist))
        // All three parts are normalized, so "AC/DC", "Back In Black" with a blank album gives
        // "cover-v2:acdc:backinblack:".
        val cacheKey = "cover-v2:${normalize(request.artist)}:${normalize(request.title)}:${normalize(request.album)}"
        if (!force) {
            store.cache(cacheKey)?.let { cached ->
                if (cached.optBoolean("miss") && System.currentTimeMillis() - cached.optLong("at") in 0..15 * 60_000L) return@withContext null
                val path = cached.optString("path").takeIf(String::isNotBlank)
                // A cached path counts only while its file still exists. Otherwise the sources are
                // queried again.
                if (path != null && Files.isRegularFile(Paths.get(path))) return@withContext AlbumCover(
                    path = Paths.get(path), album = cached.optString("album"), source = cached.optString("source")
                )
            }
        }
        // By default searchQq is tried first, then iTunes, then Kugou. Injected catalogSources
        // replace this whole list.
        val sources = catalogSources ?: listOf<suspend (SongRequest) -> MetadataEnricher.OnlineSearchResult?>(
            { searchQq(it) },
            { lookup.searchItunes(it.title, it.artist) },
            { lookup.searchKugou(it.title, it.artist) },
        )
        var sawArtworkCandidate = false
        sources.forEach { source ->
            currentCoroutineContext().ensureActive()
            // A source that throws or returns a non-matching result is skipped, but cancellation
            // is rethrown so the coroutine stops.
            val result = try {
                source(request)?.takeIf { matches(request, it) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            } ?: return@forEach
            val url = result.artworkUrl?.takeIf(String::isNotBlank) ?: return@forEach
            // This is set before the download, so a failed download still keeps a miss from being
            // cached.
            sawArtworkCandidate = true
            // Results with no album fall back to the song title, so each such single gets its own
            // file key.
            val albumTitle = normalize(result.album.orEmpty()).ifBlank { normalize(request.title) }
            val key = MusicJsonStore.hash("${normalize(request.artist)}:$albumTitle")
            val destination = directory.resolve("$key.cover")
            val path = try {
                // An existing file is reused unless force is set. The saveArtwork hook, when
                // given, replaces the default download.
                if (!force && Files.isRegularFile(destination)) destination.toString()
                else if (saveArtwork == null) lookup.downloadAndSaveArtwork(key, url)
                else saveArtwork.invoke(key, url)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            // Checked again after a possibly slow download, so a cancelled call writes no cache
            // entry.
            currentCoroutineContext().ensureActive()
            if (path == null) return@forEach
            store.cache(
                cacheKey, JSONObject().put("path", path).put("album", result.album.orEmpty()).put("source", result.source)
            )
            return@withContext AlbumCover(
                path = Paths.get(path),
                album = result.album.orEmpty(),
                source = result.source,
            )
        }

        if (!sawArtworkCandidate) {
            // A miss is cached only when no source offered an artwork URL.
            store.cache(cacheKey, JSONObject().put("miss", true).put("at", System.currentTimeMillis()))
        }
        null
    }
    private fun searchQq(song: SongRequest): MetadataEnricher.OnlineSearchResult? = runCatching {
        val query = URLEncoder.encode("${song.title} ${song.artist}", "UTF-8")
        val connection = URI(
            "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?w=$query&format=json&p=1&n=10"
        ).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 8_000
            // Redirects are not followed, so only a direct 200 response is parsed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
            connection.setRequestProperty("Referer", "https://y.qq.com/")
            if (connection.responseCode != 200) return@runCatching null
            // Reading one byte past the limit lets require detect an oversized body. runCatching
            // then turns the failure into null.
            val bytes = connection.inputStream.use { it.readUpTo(1_000_001) }
            require(bytes.size <= 1_000_000) { "专辑目录响应过大" }
            parseQqCatalog(String(bytes, Charsets.UTF_8), song)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    internal fun parseQqCatalog(raw: String, song: SongRequest): MetadataEnricher.OnlineSearchResult? {
        val data = JSONObject(raw)
        // A missing or non-zero code means a failed search.
        if (data.optInt("code", -1) != 0) return null
        val list = data.optJSONObject("data")?.optJSONObject("song")?.optJSONArray("list") ?: return null
        return (0 until list.length()).mapNotNull { index ->
            val item = list.optJSONObject(index) ?: return@mapNotNull null
            val singers = item.optJSONArray("singer") ?: return@mapNotNull null
            val artist = (0 until singers.length())
                .mapNotNull { singers.optJSONObject(it)?.optString("name") }
                .joinToString(" / ")
            val albumMid = item.optString("albummid")
            // albummid goes straight into the artwork URL, so only 10 to 32 ASCII letters or
            // digits are accepted.
            if (!albumMid.matches(Regex("[A-Za-z0-9]{10,32}"))) return@mapNotNull null
            MetadataEnricher.OnlineSearchResult(
                title = item.optString("songname"),
                artist = artist,
                album = item.optString("albumname"),
                artworkUrl = "https://y.gtimg.cn/music/photo_new/T002R800x800M000$albumMid.jpg",
                source = "QQ音乐目录",
            ).takeIf { candidate -> matches(song, candidate) }
        }.maxByOrNull { candidate ->
            // Prefers the requested album and ranks compilations last.
            val album = candidate.album.orEmpty()
            // Rank 2 means the exact requested album, 0 means a compilation and 1 means anything
            // else. maxByOrNull keeps the first of equal ranks and returns null when nothing
            // matched.
            when {
                normalize(song.album).isNotBlank() && normalize(album) == normalize(song.album) -> 2
                compilationTitle.containsMatchIn(album) -> 0
                else -> 1
            }
        }
    }

    /**
     * Titles must be equal after normalizing, and the expected artist must be non-blank. It may
     * equal the whole artist string or any part split on " / ", so "B" matches "A / B".
     */
    internal fun matches(song: SongRequest, result: MetadataEnricher.OnlineSearchResult): Boolean =
        normalize(song.title) == normalize(result.title.orEmpty()) &&
            normalize(song.artist).let { expected -> expected.isNotBlank() && (normalize(result.artist.orEmpty()) == expected || result.artist.orEmpty().split(" / ").any { normalize(it) == expected }) }
    /**
     * Lowercases and keeps only letters and digits, including non-Latin ones, so "Hello, World!"
     * becomes "helloworld".
     */
    private fun normalize(value: String): String = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
}
