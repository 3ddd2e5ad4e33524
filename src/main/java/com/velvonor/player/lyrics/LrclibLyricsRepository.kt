package com.velvonor.player.lyrics

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.media.SongIdentityResolver
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.catalogTrackTitle
import com.velvonor.player.model.durationTextToSeconds
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlin.math.abs
import kotlinx.coroutines.future.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds lyrics for a track: an LRC file in the user's lyrics folder first, then the copy cached in
 * cacheDirectory, then the LRCLIB web service at baseUrl (the system property resonance.lrclib, else
 * the public service), then the caller's fallback. What the service or the fallback finds is
 * cached; offsets saved through LyricOffsetStore in the same directory are applied to every result.
 */
class LrclibLyricsRepository(
    private val cacheDirectory: Path,
    private val baseUrl: String = System.getProperty("resonance.lrclib") ?: "https://lrclib.net",
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build(),
) {
    /**
     * searchFirst asks LRCLIB's name search before its exact lookup by title, artist, album and
     * duration; a track whose recording version is still unidentified passes false, so the
     * duration-bound lookup decides first.
     */
    suspend fun fetch(
        track: Track,
        forceRefresh: Boolean = false,
        customLyricsFolder: String? = null,
        fallback: (suspend (Track) -> LyricsFetchResult)? = null,
        searchFirst: Boolean = true,
    ): LyricsFetchResult {
        fromFolder(track, customLyricsFolder)?.let { return LyricsFetchResult.Found(withOffset(track, it)) }
        if (!forceRefresh) (readCache(track) as? LyricsFetchResult.Found)?.let { return LyricsFetchResult.Found(withOffset(track, it.lyrics)) }
        // A service failure is remembered so that, when the fallback finds nothing either, the
        // result says to retry rather than that no lyrics exist.
        var failed = false
        val online = try {
            if (searchFirst) search(track) ?: lookup(track) else lookup(track) ?: search(track)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
            null
        }
        val result = online?.let { LyricsFetchResult.Found(it) } ?: fallback?.invoke(track)
        if (result is LyricsFetchResult.Found) {
            writeCache(track, result)
            return LyricsFetchResult.Found(withOffset(track, result.lyrics))
        }
        if (failed) return LyricsFetchResult.Unavailable("歌词查询未完成，请检查网络后重试", retryable = true)
        return result ?: LyricsFetchResult.Unavailable("暂未找到这首歌的歌词", retryable = false)
    }

    fun readCache(track: Track): LyricsFetchResult? = runCatching {
        val file = cacheFile(track)
        if (!Files.isRegularFile(file)) return null
        val json = JSONObject(String(Files.readAllBytes(file), Charsets.UTF_8))
        val array = json.getJSONArray("lines")
        val lines = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            LyricLine(if (item.isNull("ms")) null else item.getLong("ms"), item.getString("text"), item.optString("translated").ifEmpty { null })
        }
        LyricsFetchResult.Found(
            Lyrics(
                track.id,
                lines,
                synchronized = json.optBoolean("synchronized"),
                cached = true,
                sourceName = json.optString("sourceName"),
                qualityWarning = json.optBoolean("qualityWarning"),
                language = json.optString("language").ifEmpty { null },
            ),
        )
    }.getOrNull()

    /**
     * Only found lyrics are cached; an unavailable result leaves the cache as it is.
     */
    fun writeCache(track: Track, result: LyricsFetchResult) {
        val lyrics = (result as? LyricsFetchResult.Found)?.lyrics ?: return
        MusicJsonStore.writeJson(
            cacheFile(track),
            JSONObject()
                .put("lines", JSONArray(lyrics.lines.map { JSONObject().put("ms", it.timestampMs ?: JSONObject.NULL).put("text", it.text).put("translated", it.translatedText) }))
                .put("synchronized", lyrics.synchronized)
                .put("sourceName", lyrics.sourceName)
                .put("qualityWarning", lyrics.qualityWarning)
                .put("language", lyrics.language),
        )
    }

    /**
     * The cache file is named by a hash of the track's id, title, artist and duration, so edited
     * metadata looks the lyrics up again.
     */
    private fun cacheFile(track: Track): Path =
        cacheDirectory.resolve(MusicJsonStore.hash(listOf(track.id, track.title, track.artist, track.durationText).joinToString("|")) + ".json")

    private fun withOffset(track: Track, lyrics: Lyrics): Lyrics = LyricOffsetStore.apply(cacheDirectory, track, lyrics)

    /**
     * Looks for "<audio file name>.lrc", "<artist> - <title>.lrc", "<title> - <artist>.lrc" or
     * "<title>.lrc" in the folder, ignoring letter case.
     */
    private fun fromFolder(track: Track, folder: String?): Lyrics? {
        val directory = folder?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }?.takeIf { Files.isDirectory(it) } ?: return null
        val title = catalogTrackTitle(track.title, track.artist)
        val audioName = track.sourceUri?.let { runCatching { Paths.get(if (it.startsWith("file:")) URI(it).path else it).nameWithoutExtension }.getOrNull() }
        val names = listOfNotNull(audioName, "${track.artist} - $title", "$title - ${track.artist}", title).map { it.trim().lowercase() }
        val files = Files.list(directory).use { stream ->
            stream.filter { Files.isRegularFile(it) && it.extension.equals("lrc", ignoreCase = true) }.toList()
        }.associateBy { it.nameWithoutExtension.trim().lowercase() }
        val file = names.firstNotNullOfOrNull { files[it] } ?: return null
        return toLyrics(track, readText(file), null, "本地歌词 · ${file.fileName}")
    }

    /**
     * LRC files are read as UTF-8, or as GB18030 when they are not valid UTF-8.
     */
    private fun readText(file: Path): String {
        val bytes = Files.readAllBytes(file)
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            String(bytes, Charset.forName("GB18030"))
        }.removePrefix("\uFEFF")
    }

    /**
     * Timed lines are kept only when their timeline fits the track; otherwise the plain text (or
     * the timed text without times) is shown unsynced.
     */
    private fun toLyrics(track: Track, synced: String?, plain: String?, sourceName: String): Lyrics? {
        val parsed = parseLrc(synced.orEmpty())
        val timed = usableTimeline(parsed, durationTextToSeconds(track.durationText))
        val lines = when {
            timed -> parsed
            !plain.isNullOrBlank() -> plain.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { LyricLine(null, it) }
            parsed.isNotEmpty() -> parsed.map { it.copy(timestampMs = null) }
            else -> synced.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("[") }.map { LyricLine(null, it) }
        }
        return if (lines.isEmpty()) null else Lyrics(track.id, lines, synchronized = timed, sourceName = sourceName)
    }

    /**
     * LRCLIB's exact lookup; 404 means the service has no such track.
     */
    private suspend fun lookup(track: Track): Lyrics? {
        if (track.title.isBlank() || track.isMissingArtist()) return null
        val seconds = durationTextToSeconds(track.durationText)
        val query = mutableListOf("track_name" to catalogTrackTitle(track.title, track.artist), "artist_name" to track.artist)
        if (!track.isMissingAlbum()) query += "album_name" to track.album
        if (seconds > 0) query += "duration" to seconds.toString()
        val body = get("/api/get", query) ?: return null
        return record(track, JSONObject(body))
    }

    /**
     * LRCLIB's name search; candidates must name the same song and artist and, when both lengths
     * are known, last about as long as the track. Synchronized lyrics win over plain ones.
     */
    private suspend fun search(track: Track): Lyrics? {
        if (track.title.isBlank() || track.isMissingArtist()) return null
        val request = SongRequest(title = catalogTrackTitle(track.title, track.artist), artist = track.artist, album = track.album)
        val body = get("/api/search", listOf("track_name" to request.title, "artist_name" to track.artist)) ?: return null
        val expected = durationTextToSeconds(track.durationText)
        val array = JSONArray(body)
        val candidates = (0 until array.length()).map { array.getJSONObject(it) }
            .filter { SongIdentityResolver.matches(request, SongRequest(it.optString("trackName"), it.optString("artistName"), it.optString("albumName"))) }
            .filterNot { val seconds = it.optDouble("duration", 0.0).toInt(); expected > 0 && seconds > 0 && abs(seconds - expected) > maxOf(8, expected / 25) }
            .mapNotNull { record(track, it) }
        return candidates.firstOrNull { it.synchronized } ?: candidates.firstOrNull()
    }

    private fun record(track: Track, json: JSONObject): Lyrics? {
        if (json.optBoolean("instrumental")) return null
        fun text(key: String) = if (json.isNull(key)) null else json.optString(key)
        return toLyrics(track, text("syncedLyrics"), text("plainLyrics"), "LRCLIB")
    }

    /**
     * Null for 404; any other status than 200 is a service failure.
     */
    private suspend fun get(path: String, query: List<Pair<String, String>>): String? {
        val encoded = query.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
        val request = HttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + path + "?" + encoded))
            .timeout(Duration.ofSeconds(12))
            .header("User-Agent", "Mozilla/5.0 Resonance")
            .GET()
            .build()
        val response = http.sendAsync(request, HttpResponse.BodyHandlers.ofString(Charsets.UTF_8)).await()
        return when (response.statusCode()) {
            200 -> response.body()
            404 -> null
            else -> throw IOException("LRCLIB HTTP ${response.statusCode()}")
        }
    }
}

fun parseLrc(raw: String): List<LyricLine> {
    if (raw.isBlank()) return emptyList()
    // [mm:ss], [mm:ss.xx] or [mm:ss:xxx]
    val timestampPattern = Regex("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]")
    return raw.lineSequence().flatMap { line ->
        val matches = timestampPattern.findAll(line).toList()
        if (matches.isEmpty()) return@flatMap emptySequence()
        val text = line.replace(timestampPattern, "").trim()
        // Lines that hold only timestamps are dropped, so a blank instrumental cue never becomes
        // an entry.
        if (text.isEmpty()) return@flatMap emptySequence()
        // A line may carry several timestamps; each one yields its own entry.
        matches.asSequence().map { match ->
            val minutes = match.groupValues[1].toLong()
            val seconds = match.groupValues[2].toLong()
            val fraction = match.groupValues[3]
            // Pads or cuts the fraction to three digits, so ".5" gives 500 ms, ".05" gives 50 ms
            // and no fraction gives 0.
            val milliseconds = fraction.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
            LyricLine(minutes * 60_000L + seconds * 1_000L + milliseconds, text)
        }
    }.sortedBy(LyricLine::timestampMs).distinctBy { it.timestampMs to it.text }.toList()
}

fun usableTimeline(lines: List<LyricLine>, seconds: Int): Boolean {
    val timings = lines.mapNotNull(LyricLine::timestampMs)
    // Needs two distinct start times and none negative, else the lyrics count as unsynced.
    if (timings.distinct().size < 2 || timings.any { it < 0 }) return false
    // Allow the last line to start up to 8 seconds past the track length.
    if (seconds > 0 && timings.last() > seconds * 1_000L + 8_000L) return false
    return true
}
