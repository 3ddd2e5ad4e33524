package com.velvonor.player.enrich

import com.velvonor.player.ai.MusicAiClient
import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.io.readUpTo
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.Track
import com.velvonor.player.model.catalogTrackTitle
import com.velvonor.player.model.hasRecordingVariant
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fills a track's missing artist, album, cover and lyrics from public catalogues (iTunes, Kugou)
 * and LRCLIB, asking the AI only when the catalogues know nothing. Covers are saved in
 * artworkDirectory as "<key>.cover".
 */
class MetadataEnricher(
    private val artworkDirectory: Path,
    private val lyricsRepository: LrclibLyricsRepository,
    private val ai: MusicAiTransport = MusicAiClient(),
    private val openConnection: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
) {
    /** One catalogue entry; a field the catalogue does not give is null. */
    data class OnlineSearchResult(
        val title: String?,
        val artist: String?,
        val album: String?,
        val artworkUrl: String?,
        val source: String,
    )

    /** The enriched track, whether the AI was asked, and whether lyrics were found. */
    data class EnrichOutcome(val track: Track, val aiCalled: Boolean, val lyricsFound: Boolean)

    suspend fun searchItunes(title: String, artist: String): OnlineSearchResult? = withContext(Dispatchers.IO) {
        /**
         * With an empty artist the trim drops the trailing space, so the search is by title alone.
         */
        val term = URLEncoder.encode("$title $artist".trim(), Charsets.UTF_8)
        get("https://itunes.apple.com/search?term=$term&entity=song&limit=25")?.let { best(parseItunes(it), title, artist) }
    }

    suspend fun searchKugou(title: String, artist: String): OnlineSearchResult? = withContext(Dispatchers.IO) {
        val term = URLEncoder.encode("$title $artist".trim(), Charsets.UTF_8)
        get("https://mobilecdn.kugou.com/api/v3/search/song?format=json&keyword=$term&page=1&pagesize=20")
            ?.let { best(parseKugou(it), title, artist) }
    }

    /**
     * Saves the image at url as artworkDirectory/<key>.cover, replacing an older file in one move;
     * null when the server does not answer 200. Only HTTPS images up to 10 MB are taken.
     */
    suspend fun downloadAndSaveArtwork(key: String, url: String): String? = withContext(Dispatchers.IO) {
        // Plain http is upgraded first; any other scheme, or user info in the address, is
        // rejected.
        val uri = URI(url.replaceFirst("http://", "https://"))
        require(uri.scheme == "https" && uri.userInfo == null && !uri.host.isNullOrBlank()) { "封面地址无效" }
        // Only letters, digits, "_" and "-", so the key cannot leave the artwork directory.
        require(key.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { "封面文件名无效" }
        val http = open(uri.toString())
        val bytes = try {
            // The finally block still disconnects on this early return.
            if (http.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // One byte over the limit is read, so an oversized image can be told apart from one of
            // exactly 10 MB.
            http.inputStream.use { it.readUpTo(10_000_001) }
        } finally {
            http.disconnect()
        }
        require(bytes.size <= 10_000_000) { "封面超过 10 MB" }
        require(isImage(bytes)) { "封面不是有效图片" }
        Files.createDirectories(artworkDirectory)
        val destination = artworkDirectory.resolve("$key.cover")
        // The temporary file sits in the same directory, so the atomic move stays on one file
        // system.
        val temporary = Files.createTempFile(artworkDirectory, ".cover-", ".tmp")
        try {
            Files.write(temporary, bytes)
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move nothing is left to delete; this only clears a failed write
            // or move.
            Files.deleteIfExists(temporary)
        }
        destination.toString()
    }

    /**
     * Fills only what is missing: an artist or album the user set stays as it is, and a cover is
     * replaced only when forceRefresh asks for it. The catalogues come first; the AI is asked
     * only for an artist or album they left missing, and only with useAiFallback and a
     * configured key.
     */
    suspend fun enrichTrack(
        track: Track,
        options: BatchEnrichOptions,
        deepSeekConfig: DeepSeekConfig,
        customLyricsFolder: String,
        onStatus: (String) -> Unit,
    ): EnrichOutcome {
        // A missing artist passes an empty artist to the title cleaning.
        val title = catalogTrackTitle(track.title, if (track.isMissingArtist()) "" else track.artist)
        val wantsCover = options.enrichCover && (track.isMissingCover() || options.forceRefresh)
        val wantsMetadata = options.enrichArtistAndAlbum && (track.isMissingArtist() || track.isMissingAlbum())
        var updated = track
        // Nothing wanted means no catalogue call at all, and found stays null.
        var found = if (wantsCover || wantsMetadata) {
            onStatus("正在查询公共曲库…")
            catalogue(title, updated)
        } else null
        // A catalogue match fills artist and album only when metadata was asked for; its cover may
        // still be used.
        if (wantsMetadata && found != null) updated = filled(updated, found.artist, found.album)
        var aiCalled = false
        if (wantsMetadata && options.useAiFallback && deepSeekConfig.isConfigured &&
            (updated.isMissingArtist() || updated.isMissingAlbum())
        ) {
            onStatus("公共来源未找到，正在询问 AI…")
            aiCalled = true
            // filled ignores blank AI answers, so an unsure reply leaves the field missing.
            askAi(deepSeekConfig, title, updated)?.let { (artist, album) -> updated = filled(updated, artist, album) }
            // An artist learned from the AI allows one more catalogue search for the cover.
            if (wantsCover && found == null && !updated.isMissingArtist()) found = catalogue(title, updated)
        }
        val artworkUrl = found?.artworkUrl
        if (wantsCover && !artworkUrl.isNullOrBlank()) {
            onStatus("正在保存专辑封面…")
            // The cover file is named from artist and album, so tracks of one album share it. The
            // album falls back to the match's album, then the title; key keeps letters and digits
            // only ("Abbey Road" gives "abbeyroad").
            val album = key(updated.album.takeUnless { updated.isMissingAlbum() } ?: found?.album.orEmpty()).ifBlank { key(title) }
            // A failed download leaves the track's cover unchanged.
            val path = attempt { downloadAndSaveArtwork(MusicJsonStore.hash("${key(updated.artist)}:$album"), artworkUrl) }
            if (path != null) updated = updated.copy(artworkPath = path)
        }
        var lyricsFound = false
        if (options.enrichLyrics) {
            onStatus("正在获取歌词…")
            // Any result other than Found counts as no lyrics.
            lyricsFound = lyricsRepository.fetch(updated, options.forceRefresh, customLyricsFolder) is LyricsFetchResult.Found
        }
        return EnrichOutcome(updated, aiCalled, lyricsFound)
    }

    /** iTunes first, then Kugou; an unknown artist searches by title alone. */
    private suspend fun catalogue(title: String, track: Track): OnlineSearchResult? {
        val artist = if (track.isMissingArtist()) "" else track.artist
        // Kugou is asked only when iTunes gives no match or fails.
        return attempt { searchItunes(title, artist) } ?: attempt { searchKugou(title, artist) }
    }

    // No reply, no braces or bad JSON all give null through attempt.
    private suspend fun askAi(config: DeepSeekConfig, title: String, track: Track): Pair<String, String>? = attempt {
        val messages = JSONArray()
            .put(JSONObject().put("role", "system").put("content", "你是音乐资料助手。根据歌名补全真实存在的原唱歌手和收录专辑，只返回 JSON 对象 {\"artist\":\"\",\"album\":\"\"}；不确定的字段留空，不要编造。"))
            .put(JSONObject().put("role", "user").put("content", "歌名：$title\n歌手：${track.artist.takeUnless { track.isMissingArtist() }.orEmpty()}\n专辑：${track.album.takeUnless { track.isMissingAlbum() }.orEmpty()}"))
        val reply = ai.complete(AiConnection(AiProvider.DeepSeek, config.baseUrl, config.model, config.apiKey), messages, maxTokens = 300)
        val text = reply?.message?.optString("content").orEmpty()
        // Text before the first "{" and after the last "}" is ignored.
        val json = JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
        // Each answer is capped at 180 characters.
        json.optString("artist").trim().take(180) to json.optString("album").trim().take(180)
    }

    private fun open(url: String): HttpURLConnection = openConnection(URI(url)).apply {
        connectTimeout = 6_000
        readTimeout = 8_000
        // Redirects are refused, so any non-200 reply, including 3xx, yields no result.
        instanceFollowRedirects = false
        // Some catalogues answer browser-like agents differently.
        setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
    }

    // Non-200 replies give null; a body over 1 MB throws.
    private fun get(url: String): String? {
        val http = open(url)
        try {
            if (http.responseCode != HttpURLConnection.HTTP_OK) return null
            // One byte over the limit shows whether the body is too large.
            val bytes = http.inputStream.use { it.readUpTo(1_000_001) }
            require(bytes.size <= 1_000_000) { "曲库响应过大" }
            return String(bytes, Charsets.UTF_8)
        } finally {
            http.disconnect()
        }
    }

    /** A failing lookup gives null, but cancellation still stops the caller. */
    private suspend fun <T> attempt(block: suspend () -> T?): T? = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * Case-insensitive; an album matching any of these loses one point in best.
         */
        private val compilation = Regex("(?i)greatest hits|the best of|精选|合辑|合集|金曲")

        internal fun parseItunes(raw: String): List<OnlineSearchResult> {
            // No results array gives an empty list; entries that are not objects are skipped.
            val list = JSONObject(raw).optJSONArray("results") ?: return emptyList()
            return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { item ->
                OnlineSearchResult(
                    title = item.optString("trackName").takeIf(String::isNotBlank),
                    artist = item.optString("artistName").takeIf(String::isNotBlank),
                    album = item.optString("collectionName").takeIf(String::isNotBlank),
                    // The 100 px thumbnail address also serves the 600 px image.
                    artworkUrl = item.optString("artworkUrl100").takeIf { it.startsWith("https://") }?.replace("100x100bb", "600x600bb"),
                    source = "iTunes",
                )
            }
        }

        internal fun parseKugou(raw: String): List<OnlineSearchResult> {
            // Missing data or info gives an empty list; entries that are not objects are skipped.
            val list = JSONObject(raw).optJSONObject("data")?.optJSONArray("info") ?: return emptyList()
            return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { item ->
                OnlineSearchResult(
                    title = plain(item.optString("songname")).takeIf(String::isNotBlank),
                    // Kugou separates singers with "、"; " / " is the separator the matching splits on.
                    artist = plain(item.optString("singername")).split("、").joinToString(" / ").takeIf(String::isNotBlank),
                    album = plain(item.optString("album_name")).takeIf(String::isNotBlank),
                    artworkUrl = item.optJSONObject("trans_param")?.optString("union_cover")
                        ?.takeIf { it.startsWith("http") }?.replace("{size}", "480")?.replaceFirst("http://", "https://"),
                    source = "酷狗音乐",
                )
            }
        }

        /**
         * The entry whose title equals the wanted one and, when an artist is known, whose artist
         * (whole or one " / " name) equals it too. Among those, one with artwork, no recording
         * variant and no compilation album ranks first; ties keep the catalogue's order.
         */
        internal fun best(candidates: List<OnlineSearchResult>, title: String, artist: String): OnlineSearchResult? {
            // Only letters and digits count, so "Hello, World!" matches "hello world".
            val wantedTitle = key(title)
            val wantedArtist = key(artist)
            // An empty title matches nothing.
            if (wantedTitle.isEmpty()) return null
            // Weights 4, 2 and 1 let artwork outrank the rest: a compilation with artwork (6)
            // beats a clean entry without it (3). maxByOrNull keeps the first of equal scores.
            return candidates.filter { candidate ->
                key(candidate.title.orEmpty()) == wantedTitle && (
                    wantedArtist.isEmpty() || key(candidate.artist.orEmpty()) == wantedArtist ||
                        candidate.artist.orEmpty().split(" / ").any { key(it) == wantedArtist }
                    )
            }.maxByOrNull { candidate ->
                (if (candidate.artworkUrl.isNullOrBlank()) 0 else 4) +
                    (if (hasRecordingVariant("${candidate.title} ${candidate.album}") && !hasRecordingVariant(title)) 0 else 2) +
                    (if (compilation.containsMatchIn(candidate.album.orEmpty())) 0 else 1)
            }
        }

        /** An artist or album the user set is kept; only a missing one takes the new value. */
        internal fun filled(track: Track, artist: String?, album: String?): Track = track.copy(
            artist = if (track.isMissingArtist() && !artist.isNullOrBlank()) artist else track.artist,
            album = if (track.isMissingAlbum() && !album.isNullOrBlank()) album else track.album,
        )

        private fun isImage(bytes: ByteArray): Boolean {
            // At least 12 bytes are needed for any match, which also covers reading bytes 8 to 11
            // below.
            fun starts(vararg prefix: Int) = bytes.size >= 12 && prefix.indices.all { bytes[it].toInt() and 0xFF == prefix[it] }
            // Accepts data only when it starts with one of these signatures.
            return starts(0xFF, 0xD8, 0xFF) || starts(0x89, 0x50, 0x4E, 0x47) || starts(0x47, 0x49, 0x46) ||
                (starts(0x52, 0x49, 0x46, 0x46) && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP")
        }

        /**
         * Strips markup tags the search wraps around matches, and decodes "&amp;".
         */
        private fun plain(value: String): String = value.replace(Regex("<[^>]*>"), "").replace("&amp;", "&").trim()

        /**
         * Locale.ROOT keeps lowercasing the same whatever the default locale.
         */
        private fun key(value: String): String = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    }
}
