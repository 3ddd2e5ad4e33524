/*
 * Talks to Bilibili's web API and media servers to import videos as songs. inspect resolves a link
 * or BV/AV id, following b23.tv short links, to one part of a video. search runs a signed keyword
 * search and orders the hits with rank. download asks the signed playurl endpoint for streams and
 * tries each address from audioUrls in turn, and cover saves a thumbnail. Every API call goes
 * through json, which signs on request, spaces requests at least 500 ms apart under a shared mutex
 * and turns HTTP and API error codes into messages. Both file downloads go through transfer, which
 * checks every redirect hop against the media hosts and enforces a byte limit.
 */
package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.hasRecordingVariant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.io.path.outputStream

/**
 * Reads Bilibili videos (link or BV id, parts, cover), searches them and downloads their audio.
 * The cookie supplier is asked on every request, so a cookie saved in settings or by QR login
 * takes effect at once.
 */
class BilibiliClient(private val cookie: () -> String = { "" }) : MusicVideoSource {
    // The mutex guards only the read-and-update of lastRequest, so concurrent calls queue up. Each
    // call starts at least 500 ms after the one before.
    private val apiMutex = Mutex()
    private var lastRequest = 0L
    // Cached mixin key, empty until the first signed call. wbiKeyAt holds the epoch milliseconds
    // at which the key was read.
    @Volatile private var wbiKey = ""
    @Volatile private var wbiKeyAt = 0L
    // Sent in place of a missing user cookie; the search API refuses requests without a visitor id.
    private val visitor = "buvid3=${UUID.randomUUID()}infoc"

    /**
     * Redirects are not followed, so each hop can be checked against the allowed hosts. The user's
     * cookie goes only to bilibili.com hosts, never to the media servers.
     */
    internal fun connection(url: String): HttpURLConnection {
        val uri = URI(url)
        return (uri.toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Referer", "https://www.bilibili.com/")
            // b23.tv counts as a page host but gets no cookie. A cookie that is blank after
            // trimming is replaced by the random visitor id.
            if (isPageHost(uri.host) && uri.host != "b23.tv") setRequestProperty("Cookie", cookie().trim().ifBlank { visitor })
        }
    }

    /**
     * Adds wts and w_rid; the WBI key changes daily, so it is read from /nav again after an hour.
     */
    private suspend fun signed(query: Map<String, String>): Map<String, String> {
        // The key is refreshed when empty or older than 3,600,000 ms. Fetching /nav is an unsigned
        // json call, so it does not come back here.
        if (wbiKey.isEmpty() || System.currentTimeMillis() - wbiKeyAt > 3_600_000L) {
            val image = json("/x/web-interface/nav", emptyMap()).getJSONObject("wbi_img")
            // The two key names are joined and reordered by mixinKey. json lets a /nav reply
            // through even with a failing code, as long as its data holds wbi_img.
            wbiKey = mixinKey(keyName(image.getString("img_url")) + keyName(image.getString("sub_url")))
            wbiKeyAt = System.currentTimeMillis()
        }
        // wts is in whole seconds, not milliseconds.
        return sign(query, wbiKey, System.currentTimeMillis() / 1000)
    }

    private suspend fun json(
        path: String,
        query: Map<String, String>,
        sign: Boolean = false,
    ): JSONObject = coroutineScope {
        // Signing happens before the pacing wait, so wts can be slightly older than the moment the
        // request goes out.
        val parameters = if (sign) signed(query) else query
        apiMutex.withLock {
            // Example: if lastRequest is 1,000 and now is 1,200, the call waits 300 ms. If now is
            // 1,600 the difference is negative and is clamped to 0.
            delay((lastRequest + 500 - System.currentTimeMillis()).coerceAtLeast(0L))
            lastRequest = System.currentTimeMillis()
        }
        val http = connection("https://api.bilibili.com$path?${BilibiliClient.encode(parameters)}")
        // Disconnecting on cancellation unblocks the blocking I/O below.
        val watchdog = launch(Dispatchers.Default) {
            try {
                awaitCancellation()
            } finally {
                http.disconnect()
            }
        }
        try {
            // Reading responseCode opens the connection, so cancellation is checked first.
            ensureActive()
            // 401, 403 and 412 get the message about login, verification or network limits; any
            // other non-200 code gets a generic retry message.
            http.responseCode.let { code ->
                if (code != HttpURLConnection.HTTP_OK) {
                    error(
                        if (code in listOf(
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            HttpURLConnection.HTTP_FORBIDDEN,
                            412,
                        )
                        ) {
                            "B 站要求登录、验证或限制了当前网络（HTTP $code）；请在设置中配置自己的 Cookie，完成官方验证后重试"
                        } else {
                            "B 站返回 HTTP $code，请稍后重试"
                        },
                    )
                }
            }
            // One byte past the limit is read so that oversized responses can be detected.
            val bytes = http.inputStream.use { it.readUpTo(4_000_001) }
            // A result of 4,000,001 bytes means the body was larger than the 4,000,000 allowed.
            require(bytes.size <= 4_000_000) { "B 站响应过大" }
            val result = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing code counts as -1, which is a failure.
            val commandSucceeded = result.optInt("code", -1) == 0
            val playerMetadataFallback =
                path.endsWith("/nav") && result.optJSONObject("data")?.has("wbi_img") == true
            if (!commandSucceeded && !playerMetadataFallback) {
                // The listed negative codes mean login or verification is required. Other failures
                // quote the server message, cut to 180 characters.
                error(
                    when (val code = result.optInt("code", -1)) {
                        -412, -403, -352, -104, -101 ->
                            "B 站要求登录、验证或暂时限制访问（$code）；可在设置中配置自己的登录 Cookie 后重试"
                        else -> "B 站接口失败（$code）：${result.optString("message").take(180)}"
                    },
                )
            }
            // Throws if the reply has no data object.
            result.getJSONObject("data")
        } finally {
            // Cancelling the watchdog is required: coroutineScope waits for its children, and the
            // watchdog would otherwise wait forever. Its own finally disconnects again, which does
            // no harm.
            watchdog.cancel()
            http.disconnect()
        }
    }

    // Writes the body to destination but does not delete a partial file on failure; cover and
    // download do that. Each redirect recurses with one fewer hop left, so with the default of 3 a
    // fourth redirect fails. Every hop passes the host check again.
    private suspend fun transfer(
        url: String,
        destination: Path,
        limit: Long,
        redirects: Int = 3,
        progress: (Long, Long) -> Unit,
    ): Unit = coroutineScope {
        val uri = URI(url)
        require(
            uri.scheme == "https" && uri.userInfo == null &&
                uri.port in listOf(-1, 443) && BilibiliClient.isMediaHost(uri.host)
        ) { "媒体地址不在 B 站允许的域名中" }
        val http = connection(url)
        // Disconnecting on cancellation unblocks the blocking I/O below.
        val watchdog = launch(Dispatchers.Default) {
            try {
                awaitCancellation()
            } finally {
                http.disconnect()
            }
        }
        try {
            val responseCode = http.responseCode
            if (responseCode in 300..399) {
                require(redirects > 0) { "媒体跳转次数过多" }
                // A relative Location is resolved against the current address.
                val location = http.getHeaderField("Location")
                    ?: error("媒体跳转地址缺失")
                return@coroutineScope transfer(
                    url = uri.resolve(location).toString(),
                    destination = destination,
                    limit = limit,
                    redirects = redirects - 1,
                    progress = progress,
                )
            }
            // After the redirect branch, only 200 is accepted.
            check(http.responseCode == HttpURLConnection.HTTP_OK) { "媒体下载失败（HTTP ${http.responseCode}）" }
            // contentLengthLong is -1 when the length is unknown, which passes the check below;
            // the limit is then enforced while reading.
            val size = http.contentLengthLong
            require(size <= limit) { "下载文件超过大小限制" }
            Files.createDirectories(destination.parent)
            http.inputStream.buffered(256 * 1024).use { input ->
                destination.outputStream().buffered(256 * 1024).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var done = 0L
                    var last = 0L
                    while (true) {
                        ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        done += count
                        require(done <= limit) { "下载文件超过大小限制" }
                        output.write(buffer, 0, count)
                        val now = System.currentTimeMillis()
                        // Progress is reported at most every 100 ms during the copy, plus once
                        // after the loop, so the final count always gets through.
                        if (now - last >= 100L) {
                            progress(done, size)
                            last = now
                        }
                    }
                    // At least one byte must arrive, and if the length was known it must match
                    // exactly. Example: if Content-Length is 5,000,000 and the stream ends at
                    // 4,900,000, the download fails.
                    require(done > 0 && (size <= 0 || done == size)) { "音频下载不完整" }
                    progress(done, size)
                }
            }
        } finally {
            watchdog.cancel()
            http.disconnect()
        }
    }

    override suspend fun cover(url: String, destination: Path): Path? = withContext(Dispatchers.IO) {
        // A blank address means no cover.
        if (url.isBlank()) return@withContext null
        // Anything that is not a web address is treated as a local file path
        if (!url.startsWith("http")) return@withContext runCatching { Paths.get(url).takeIf { Files.isRegularFile(it) } }.getOrNull()
        // transfer accepts only https, so plain http addresses are upgraded.
        val httpsUrl = url.replace("http://", "https://")
        try {
            transfer(httpsUrl, destination, limit = 10_000_000L) { _, _ -> }
            destination
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            Files.deleteIfExists(destination)
            null
        }
    }

    override suspend fun inspect(link: String): BilibiliVideo = withContext(Dispatchers.IO) {
        // Takes the first web address or BV id found anywhere in the pasted text.
        val raw = Regex("""https?://[^\s<>]+|BV[0-9A-Za-z]{10}""")
            .find(link.trim())?.value ?: error("请输入 B 站视频链接或 BV 号")
        // A bare BV id is turned into its video page address.
        var uri = URI(if (raw.startsWith("BV")) "https://www.bilibili.com/video/$raw" else raw.replaceFirst("http://", "https://"))
        // Follow short-link redirects a bounded number of times
        repeat(5) {
            require(uri.scheme == "https" && BilibiliClient.isPageHost(uri.host) && uri.userInfo == null && uri.port in listOf(-1, 443)) {
                "仅支持 bilibili.com 或 b23.tv 视频链接"
            }
            if (uri.host == "b23.tv") {
                val http = connection(uri.toString())
                try {
                    // connection does not follow redirects, so a short link must itself answer
                    // with a 3xx.
                    check(http.responseCode in 300..399) { "无法解析 B 站短链接" }
                    uri = uri.resolve(http.getHeaderField("Location") ?: error("短链接没有跳转地址"))
                } finally { http.disconnect() }
            }
        }
        require(BilibiliClient.isPageHost(uri.host)) { "短链接跳转到不受支持的地址" }
        // The id is searched for in the path only, and a BV id is preferred over an av number.
        val bv = Regex("""BV[0-9A-Za-z]{10}""").find(uri.path)?.value
        val av = Regex("""av(\d+)""").find(uri.path)?.groupValues?.get(1)
        require(bv != null || av != null) { "链接中没有有效 BV/AV 号" }
        val data = json("/x/web-interface/view", bv?.let { mapOf("bvid" to it) } ?: mapOf("aid" to av!!))
        // The part number comes from p= in the query, at least 1 and 1 by default. Example:
        // "?spm=x&p=3" gives 3, and "p=0" gives 1.
        val page = Regex("""(?:^|&)p=(\d+)""").find(uri.rawQuery ?: "")?.groupValues?.get(1)?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        video(data, page)
    }

    /** Videos for "title artist", best candidate first; see [rank]. */
    override suspend fun search(song: SongRequest): List<BilibiliVideo> = withContext(Dispatchers.IO) {
        // With a blank title and artist the trimmed keyword is empty and the request is refused.
        val keyword = "${song.title} ${song.artist}".trim()
        require(keyword.isNotBlank()) { "请填写歌名或歌手" }
        val data = json(
            "/x/web-interface/wbi/search/type",
            mapOf("search_type" to "video", "keyword" to keyword, "page" to "1"),
            sign = true,
        )
        rank(song, searchResults(data))
    }

    /**
     * Takes the audio streams from the best bandwidth down, each with its backup addresses, and
     * keeps the first one that downloads completely.
     */
    override suspend fun download(
        video: BilibiliVideo,
        destination: Path,
        onProgress: (ImportProgress) -> Unit
    ): Path = withContext(Dispatchers.IO) {
        val data = json(
            "/x/player/wbi/playurl",
            mapOf("bvid" to video.bvid, "cid" to video.cid.toString(), "fnval" to "4048", "fourk" to "1"),
            sign = true,
        )
        // The addresses arrive ordered by bandwidth, each followed by its backups.
        val urls = audioUrls(data)
        require(urls.isNotEmpty()) { "视频没有可下载的音轨" }
        var failure: Exception? = null
        // A failed address has its partial file deleted, and the error is kept before the next
        // address is tried.
        for (url in urls) {
            try {
                transfer(url, destination, limit = 1_000_000_000L) { done, size ->
                    onProgress(
                        ImportProgress(
                            "下载 B 站音频", video.title,
                            fraction = if (size > 0) done.toFloat() / size else null,
                            detail = "${done / 1_048_576} MB",
                        )
                    )
                }
                return@withContext destination
            } catch (error: CancellationException) {
                Files.deleteIfExists(destination)
                throw error
            } catch (error: Exception) {
                Files.deleteIfExists(destination)
                failure = error
            }
        }
        // When every address fails, the last error is the one thrown.
        throw failure ?: IllegalStateException("音频下载失败")
    }

    // Orders pairs by their Int alone, largest first; rank relies on sortedWith being stable.
    private class SearchDescendingComparator<T> : Comparator<Pair<Int, T>> {
        override fun compare(a: Pair<Int, T>, b: Pair<Int, T>): Int = b.first.compareTo(a.first)
    }

    companion object {
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"
        /**
         * 64 indices into the joined key names, each in 0 to 63; mixinKey reads the characters in
         * this order.
         */
        private val MIXIN_ORDER = intArrayOf(
            46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49,
            33, 9, 42, 19, 29, 28, 14, 39, 12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40,
            61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63, 57, 62, 11,
            36, 20, 34, 44, 52,
        )
        // MV, clip and preview uploads besides the recording variants the catalogue rules know.
        private val videoVariant = Regex("(?i)(?<![a-z])(mv|pv)(?![a-z])|music video|片段|试听|剪辑|直拍|饭拍|舞台")

        /**
         * Query encoding as the browser's encodeURIComponent: spaces as %20, upper-case escapes.
         */
        fun encode(parameters: Map<String, String>): String = parameters.entries.joinToString("&") { (key, value) ->
            "${component(key)}=${component(value)}"
        }

        /**
         * URLEncoder does form encoding, so its output is adjusted: "+" is only produced for
         * spaces, since a literal plus is already %2B. Example: "a b*~" becomes "a%20b%2A~".
         */
        private fun component(value: String): String =
            URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20").replace("%7E", "~").replace("*", "%2A")

        /** Pages on bilibili.com (any subdomain) and the b23.tv short links. */
        fun isPageHost(host: String?): Boolean {
            // A host matches when it is exactly the domain or ends with "." plus the domain, so
            // "notbilibili.com" does not match. Hosts are compared in lower case, and a null host
            // never matches.
            val name = host?.lowercase(Locale.ROOT) ?: return false
            return name == "b23.tv" || name == "bilibili.com" || name.endsWith(".bilibili.com")
        }

        /** The audio and image servers: bilivideo.com, bilivideo.cn and hdslb.com with their subdomains. */
        fun isMediaHost(host: String?): Boolean {
            val name = host?.lowercase(Locale.ROOT) ?: return false
            return listOf("bilivideo.com", "bilivideo.cn", "hdslb.com").any { name == it || name.endsWith(".$it") }
        }

        /** MV, live, cover, remix, clip and similar uploads, which automatic downloads exclude. */
        fun disallowedVersion(title: String): Boolean = hasRecordingVariant(title) || videoVariant.containsMatchIn(title)

        /**
         * raw must have at least 64 characters, because the indices run up to 63; a shorter string
         * makes get throw.
         */
        internal fun mixinKey(raw: String): String = MIXIN_ORDER.map(raw::get).joinToString("").take(32)

        /** The file name without extension, e.g. ".../bfs/wbi/7cd08494.png" gives "7cd08494". */
        private fun keyName(url: String): String = url.substringAfterLast('/').substringBefore('.')

        /** Sorted parameters with wts, the characters !'()* dropped from values, then w_rid. */
        internal fun sign(query: Map<String, String>, mixinKey: String, seconds: Long): Map<String, String> {
            // wts is added before sorting, so it takes its key-sorted place. The values are
            // filtered before hashing, and the filtered values are the ones returned for sending.
            val parameters = (query + ("wts" to seconds.toString())).toSortedMap()
                .mapValues { (_, value) -> value.filterNot { it in "!'()*" } }
            // w_rid is the MD5 of the encoded sorted query with the mixin key appended. Formatting
            // each byte with %02x gives 32 lower-case hex digits, and w_rid ends up as the last
            // parameter.
            val digest = MessageDigest.getInstance("MD5").digest((encode(parameters) + mixinKey).toByteArray())
            return parameters + ("w_rid" to digest.joinToString("") { "%02x".format(it) })
        }

        /**
         * page is 1-based and at least 1 when coming from inspect. Only a multi-part video takes
         * the part's own name as its title.
         */
        internal fun video(data: JSONObject, page: Int): BilibiliVideo {
            val pages = data.getJSONArray("pages")
            require(page <= pages.length()) { "视频没有第 $page 个分 P" }
            val selected = pages.getJSONObject(page - 1)
            return BilibiliVideo(
                bvid = data.getString("bvid"),
                cid = selected.getLong("cid"),
                title = if (pages.length() > 1) selected.optString("part", data.getString("title")) else data.getString("title"),
                uploader = data.optJSONObject("owner")?.optString("name").orEmpty(),
                coverUrl = data.optString("pic").replace("http://", "https://").takeIf { it.startsWith("https://") }.orEmpty(),
                durationSeconds = selected.optInt("duration", data.optInt("duration")),
                page = page,
            )
        }

        /** The video entries of a search reply, with the highlight markup taken out of titles. */
        internal fun searchResults(data: JSONObject): List<BilibiliVideo> {
            // An entry without a type counts as a video. Entries of another type, or whose bvid is
            // not BV plus ten characters, are dropped.
            val list = data.optJSONArray("result") ?: return emptyList()
            return (0 until list.length()).mapNotNull { index ->
                val item = list.optJSONObject(index)?.takeIf { it.optString("type", "video") == "video" } ?: return@mapNotNull null
                val bvid = item.optString("bvid").takeIf { it.matches(Regex("BV[0-9A-Za-z]{10}")) } ?: return@mapNotNull null
                // A protocol-relative "//" address gets an https: prefix.
                val picture = item.optString("pic").let { if (it.startsWith("//")) "https:$it" else it.replace("http://", "https://") }
                BilibiliVideo(
                    bvid = bvid,
                    cid = item.optLong("cid"),
                    title = plain(item.optString("title")),
                    uploader = plain(item.optString("author")),
                    coverUrl = picture.takeIf { it.startsWith("https://") }.orEmpty(),
                    durationSeconds = seconds(item.optString("duration")),
                    uploaderId = item.optLong("mid"),
                )
            }
        }

        /**
         * Keeps the videos whose title holds the song title, then ranks them: the artist named in
         * the title or as uploader, more so for the artist's own channel; MV, live and other
         * versions the request did not ask for, and clips under a minute, sink. Equal scores keep
         * the search order.
         */
        internal fun rank(song: SongRequest, videos: List<BilibiliVideo>): List<BilibiliVideo> {
            // Both sides are compared through key, so case, spaces and punctuation do not matter.
            // Example: an artist-titled video uploaded by the artist's own channel scores 4 + 2 =
            // 6. A 45-second MV clip for a plain request scores -8 - 4 = -12. A duration of 0
            // means unknown and is not penalised.
            val title = key(song.title)
            val artist = key(song.artist)
            return videos.filter { title.isEmpty() || key(it.title).contains(title) }.map { video ->
                var score = 0
                if (artist.isNotEmpty() && (key(video.title).contains(artist) || key(video.uploader).contains(artist))) score += 4
                if (artist.isNotEmpty() && key(video.uploader) == artist) score += 2
                if (disallowedVersion(video.title) && !disallowedVersion(song.title)) score -= 8
                if (video.durationSeconds in 1..59) score -= 4
                score to video
            }.sortedWith(SearchDescendingComparator()).map { it.second }
        }

        /** Audio stream addresses, best bandwidth first (Hi-Res and Dolby included), or the whole file. */
        internal fun audioUrls(data: JSONObject): List<String> {
            // The DASH audio, flac and dolby streams are pooled and sorted by bandwidth. The durl
            // entries are used only when there are no DASH streams at all.
            val dash = data.optJSONObject("dash")
            val streams = mutableListOf<JSONObject>()
            dash?.optJSONArray("audio")?.let { list -> (0 until list.length()).mapNotNullTo(streams) { list.optJSONObject(it) } }
            dash?.optJSONObject("flac")?.optJSONObject("audio")?.let(streams::add)
            dash?.optJSONObject("dolby")?.optJSONArray("audio")?.let { list -> (0 until list.length()).mapNotNullTo(streams) { list.optJSONObject(it) } }
            val candidates = streams.sortedByDescending { it.optLong("bandwidth") }.ifEmpty {
                data.optJSONArray("durl")?.let { list -> (0 until list.length()).mapNotNull { list.optJSONObject(it) } }.orEmpty()
            }
            // Each stream yields its main address (baseUrl, then base_url, then url) followed by
            // its backups. Blank addresses are dropped and duplicates keep their first place.
            return candidates.flatMap { stream ->
                listOf(stream.optString("baseUrl", stream.optString("base_url", stream.optString("url")))) +
                    strings(stream.optJSONArray("backupUrl") ?: stream.optJSONArray("backup_url"))
            }.filter(String::isNotBlank).distinct()
        }

        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

        /**
         * Tags are removed first, then entities are unescaped, with &amp; last. So "&amp;lt;"
         * becomes "&lt;" and not "<".
         */
        private fun plain(value: String): String = value.replace(Regex("<[^>]*>"), "")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim()

        /** "4:05" or "1:02:03" in seconds; anything else is 0. */
        private fun seconds(value: String): Int =
            value.split(':').map { it.trim().toIntOrNull() ?: return 0 }.fold(0) { total, part -> total * 60 + part }

        /**
         * Example: "Song-Name 2" becomes "songname2".
         */
        private fun key(value: String): String = value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
    }
}
