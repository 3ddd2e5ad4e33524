/*
 * Covers LrclibLyricsRepository's lookup order and cache against a local lyrics service or an
 * address where nothing listens. A custom lyrics folder is expected to answer first, then the
 * service. A service result is cached under the cache directory and read back with an offset
 * written by LyricOffsetStore, even once the service is down. When the service answers but lacks
 * the song the result is not retryable and the fallback's find is cached; when the service cannot
 * be reached the result is retryable and nothing is cached.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.Track
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import standin.LyricsServiceStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class LrclibLyricsRepositoryTest {
    @TempDir
    lateinit var dir: Path

    private val track = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29", 0, sourceUri = "/music/qingtian.mp3")
    /**
     * The ti, ar and length tags carry no timestamp, so only two timed lines are expected:
     * 00:29.50 parses to 29500 ms and 00:33.10 to 33100 ms.
     */
    private val lrc = "[ti:晴天]\n[ar:周杰伦]\n[length:04:29]\n[00:29.50]故事的小黄花\n[00:33.10]从出生那年就飘着\n"

    /** An address where nothing listens, so any request to it fails. */
    private fun deadService(): String = "http://127.0.0.1:" + ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }

    private fun folder(name: String, vararg files: Pair<String, String>): Path =
        dir.resolve(name).also { folder -> Files.createDirectories(folder); files.forEach { (file, text) -> Files.writeString(folder.resolve(file), text) } }

    @Test
    fun lrcInTheLyricsFolderComesFirstAndIsTimed() = runBlocking {
        // Any service call would fail here, so a Found result can only come from the folder.
        val repository = LrclibLyricsRepository(dir.resolve("cache"), deadService())
        val result = repository.fetch(track, customLyricsFolder = folder("mine", "周杰伦 - 晴天.lrc" to lrc).toString())
        val lyrics = assertIs<LyricsFetchResult.Found>(result).lyrics
        assertEquals(listOf(LyricLine(29_500, "故事的小黄花"), LyricLine(33_100, "从出生那年就飘着")), lyrics.lines)
        assertTrue(lyrics.synchronized)
    }

    @Test
    fun serviceResultIsCachedAndCarriesTheSavedOffset() = runBlocking {
        val server = LyricsServiceStandIn.start(folder("service", "晴天.lrc" to lrc))
        val cache = dir.resolve("cache")
        val online = LrclibLyricsRepository(cache, "http://127.0.0.1:${server.address.port}").fetch(track)
        server.stop(0)
        assertEquals("LRCLIB", assertIs<LyricsFetchResult.Found>(online).lyrics.sourceName)
        // The offset is written after the service result was cached, yet the cached read below
        // returns 300.
        LyricOffsetStore.write(cache, track, 300)
        // The service is gone now, so only the cache can answer.
        val cached = assertIs<LyricsFetchResult.Found>(LrclibLyricsRepository(cache, deadService()).fetch(track)).lyrics
        assertTrue(cached.cached && cached.synchronized)
        assertEquals(online.lyrics.lines, cached.lines)
        assertEquals(300, cached.offsetMs)
    }

    @Test
    fun notFoundAsksTheFallbackAndCachesWhatItFinds() = runBlocking {
        val server = LyricsServiceStandIn.start(folder("service", "孙燕姿 - 遇见.lrc" to "[00:01.00]a\n[00:02.00]b\n"))
        try {
            val repository = LrclibLyricsRepository(dir.resolve("cache"), "http://127.0.0.1:${server.address.port}")
            // The service knows only another artist's song, so the answer is an Unavailable that
            // is not retryable.
            val missing = assertIs<LyricsFetchResult.Unavailable>(repository.fetch(track))
            assertFalse(missing.retryable)
            val supplied = Lyrics(track.id, listOf(LyricLine(null, "刮风这天")), sourceName = "歌源")
            assertIs<LyricsFetchResult.Found>(repository.fetch(track, fallback = { LyricsFetchResult.Found(supplied) }))
            // readCache returns the fallback's lines, so a fallback result is cached like a
            // service one.
            assertEquals(supplied.lines, assertIs<LyricsFetchResult.Found>(repository.readCache(track)).lyrics.lines)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun serviceFailureIsRetryableAndCachesNothing() = runBlocking {
        val repository = LrclibLyricsRepository(dir.resolve("cache"), deadService())
        // The fallback also reports Unavailable, but the unreachable service makes the result
        // retryable, and readCache stays null.
        val result = assertIs<LyricsFetchResult.Unavailable>(repository.fetch(track, fallback = { LyricsFetchResult.Unavailable("无歌源") }))
        assertTrue(result.retryable)
        assertEquals(null, repository.readCache(track))
    }
}
