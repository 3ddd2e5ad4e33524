/*
 * Tests MusicSourceRegistry with JavaScript source scripts: an offline one that uses crypto-js,
 * one that calls axios through a fake network that records requests, and one that serves lyrics.
 * The registry sits on a MusicJsonStore in a fresh temporary directory and on a TestNetwork. The
 * network's urls list shows which requests got through, so tests can check both search results and
 * that install checks sent nothing. Other tests cover refused scripts, the PublicSourceNetwork
 * address filter and which search match lyrics are taken from.
 */
package com.velvonor.player.sources

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.LyricsFetchResult
import com.velvonor.player.model.Track
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class MusicSourceRegistryTest {
    /** Answers every request with a fixed song list and records the addresses asked for. */
    private class TestNetwork : SourceNetwork {
        /**
         * Holds every "url" option in the order asked; an empty list means no request reached the
         * network.
         */
        val urls = mutableListOf<String>()

        /**
         * Ignores all options but the url and always answers status 200 with the same one-song
         * body, so every axios call yields the song n1.
         */
        override suspend fun request(options: JSONObject): JSONObject {
            urls += options.getString("url")
            val songs = """{"songs":[{"id":"n1","title":"网络之歌","artist":"歌手乙"}]}"""
            return JSONObject().put("status", 200).put("headers", JSONObject()).put("body", songs)
        }

        /**
         * Throws, so a test that tries to download fails at once.
         */
        override suspend fun download(url: String, target: Path, headers: JSONObject, maxBytes: Long): Long =
            error("not used")
    }

    private val network = TestNetwork()
    /**
     * Each instance of the test class gets its own temporary directory for the store.
     */
    private val registry = MusicSourceRegistry(MusicJsonStore(Files.createTempDirectory("sources-test")), network)

    /**
     * Needs no network: the id is the MD5 hex of the query computed by crypto-js, and the title is
     * the query plus ' 之歌'.
     */
    private val offline = """
        const CryptoJS = require('crypto-js');
        module.exports = {
          platform: '本地测试源', version: '1.0',
          async search(query, page, type) {
            return { isEnd: true, data: [{ id: CryptoJS.MD5(query).toString(), title: query + ' 之歌', artist: '歌手甲', duration: 200 }] };
          },
        };
    """.trimIndent()

    /**
     * The results are the songs array from the axios response, so they mirror TestNetwork's fixed
     * body; params.q carries the query.
     */
    private val online = """
        module.exports = {
          platform: '网络测试源',
          search: async (query) => ({ data: (await axios.get('https://music.example/search', { params: { q: query } })).data.songs }),
        };
    """.trimIndent()

    @Test
    fun installsListsAndSearchesScriptsWithCryptoJsAndTheNetwork() = runBlocking {
        // Only search is defined, so search is the one capability reported.
        val local = registry.install(offline)
        assertEquals("本地测试源", local.name)
        assertEquals(listOf("search"), local.capabilities)
        registry.install(online)
        assertEquals(listOf("本地测试源", "网络测试源"), registry.list().map { it.name })
        // Installing the online script sent no request, so install does not run its search over
        // the network.
        assertTrue(network.urls.isEmpty())

        val songs = registry.search("晴天")
        // Results alternate between the sources.
        assertEquals(listOf("晴天 之歌", "网络之歌"), songs.map { it.title })
        // Lowercase two-digit hex of the query's UTF-8 bytes, which must equal what CryptoJS.MD5
        // gave as the first song's id.
        val md5 = MessageDigest.getInstance("MD5").digest("晴天".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, songs[0].id)
        // The params object became a query string with the query's UTF-8 bytes percent-encoded.
        assertEquals(listOf("https://music.example/search?q=%E6%99%B4%E5%A4%A9"), network.urls)

        // A disabled source stays installed but adds nothing to search.
        registry.enable(local.id, false)
        assertEquals(listOf("网络之歌"), registry.search("晴天").map { it.title })
        registry.remove(local.id)
        assertEquals(listOf("网络测试源"), registry.list().map { it.name })
    }

    @Test
    fun installChecksNeverReachTheNetwork() = runBlocking {
        // evaluateScript runs the online search in the install-check mode; the refusal is matched
        // by its message text.
        val refused = assertFailsWith<Exception> {
            evaluateScript(registry, online, "JSON.stringify(await module.exports.search('x'))", false)
        }
        assertTrue("安装检查期间不执行网络请求" in refused.message.orEmpty(), refused.message)
        // A request fired while installing is refused too; the install itself goes on.
        registry.install("axios.get('https://music.example/ping');\n$online")
        // A script that awaits a request in its body is refused with the reason.
        val awaited = assertFailsWith<Exception> {
            // The await sits in the script body itself, so the install cannot go on without the
            // request and fails.
            registry.install("const ping = await axios.get('https://music.example/ping');\n$online")
        }
        assertTrue("安装检查期间不执行网络请求" in awaited.message.orEmpty(), awaited.message)
        // None of the three attempts reached the network.
        assertTrue(network.urls.isEmpty())
        // Only the install that fired a request without awaiting it was kept; the one with the
        // awaited request was refused.
        assertEquals(listOf("网络测试源"), registry.list().map { it.name })
    }

    @Test
    fun refusesBadScriptsWithTheirReason() = runBlocking {
        // A syntax error is refused with some exception.
        assertFailsWith<Exception> { registry.install("module.exports = {") }
        // The script parses but has neither search nor audio resolving, which gives
        // IllegalArgumentException with this exact message.
        val noSearch = assertFailsWith<IllegalArgumentException> {
            registry.install("module.exports = { platform: '无功能源' };")
        }
        assertEquals("歌源缺少搜索或音频解析能力", noSearch.message)
        // The endless loop is stopped by the evaluation time limit, and the message names the
        // timeout.
        val timedOut = assertFailsWith<Exception> { registry.install("while (true) {}") }
        assertTrue("timed out" in timedOut.message.orEmpty(), timedOut.message)
        // None of the refused scripts was stored.
        assertTrue(registry.list().isEmpty())
    }

    @Test
    fun allowsOnlyPublicAddresses() {
        // A public https address comes back unchanged.
        assertEquals("https://music.example/a?b=1", PublicSourceNetwork.publicUrl("https://music.example/a?b=1"))
        // IPv4 and IPv6 loopback, the private ranges 10/8 and 192.168/16, the name localhost and a
        // non-http scheme are all refused with IllegalArgumentException.
        listOf("http://127.0.0.1/", "http://[::1]/", "http://10.1.2.3/", "http://192.168.0.1/", "http://localhost/", "ftp://music.example/")
            .forEach { url -> assertFailsWith<IllegalArgumentException>(url) { PublicSourceNetwork.publicUrl(url) } }
        // publicAddress judges an address that is already resolved; getByName on a literal does no
        // DNS lookup.
        assertTrue(PublicSourceNetwork.publicAddress(InetAddress.getByName("8.8.8.8")))
        // Shared address space 100.64/10, link-local 169.254/16, private 172.16/12, benchmarking
        // 198.18/15, unique-local fd00::/8, link-local fe80::/10 and an IPv4-mapped private
        // address must all count as not public.
        listOf("100.64.0.1", "169.254.1.1", "172.16.0.1", "198.18.0.1", "fd00::1", "fe80::1", "::ffff:10.0.0.1")
            .forEach { address -> assertTrue(!PublicSourceNetwork.publicAddress(InetAddress.getByName(address)), address) }
    }

    @Test
    fun lyricsOfATrackWithUnknownLengthComeFromTheSourcesFirstMatchNotTheShortestClip() = runBlocking {
        // Both matches have the same title and artist but last 269 and 30 seconds, and getLyric
        // writes the song id into the first lyric line, so that line shows which match supplied
        // the lyrics.
        registry.install("""
            module.exports = {
              platform: '歌词测试源',
              async search() { return { data: [{ id: 'full', title: '晴天', artist: '周杰伦', duration: 269 }, { id: 'clip', title: '晴天', artist: '周杰伦', duration: 30 }] }; },
              async getLyric(song) { return { rawLrc: '[00:01.00]' + song.id + '\n[00:02.00]end' }; },
            };
        """.trimIndent())
        // By the test's name this track's length is unknown; if no lyrics are found, the cast to
        // Found fails.
        val found = registry.findLyrics(Track("t1", "晴天", "周杰伦", "叶惠美", "", 0)) as LyricsFetchResult.Found
        // "full" is the first search match, not the shorter clip.
        assertEquals("full", found.lyrics.lines.first().text)
    }
}
