/*
 * Checks MetadataEnricher's catalogue parsing and ranking, its single-track and batch enrichment,
 * and AlbumCoverRepository's cover search. enricher builds an enricher whose connection opener is
 * a lambda that records each requested URI and answers by host from canned bodies. When catalogues
 * is false it answers 404 to everything, which lets a test force the fallback to the AI. Ai is a
 * MusicAiTransport that replies with fixed content and counts its calls, so tests can assert
 * whether the AI was asked. Work goes to temporary directories, with artwork under an artwork
 * subfolder and the lyrics cache under lyrics.
 */
package com.velvonor.player.enrich

import com.velvonor.player.ai.AiReply
import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.lyrics.LrclibLyricsRepository
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AssistantUsage
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MetadataEnricherTest {
    // The shape of iTunes' /search?entity=song reply.
    private val itunes = """{"resultCount":4,"results":[
        {"trackName":"晴天","artistName":"周杰伦","collectionName":"Greatest Hits 精选","artworkUrl100":"https://is1-ssl.mzstatic.com/image/thumb/a/100x100bb.jpg"},
        {"trackName":"晴天 (Live)","artistName":"周杰伦","collectionName":"2004 无与伦比演唱会","artworkUrl100":"https://is1-ssl.mzstatic.com/image/thumb/b/100x100bb.jpg"},
        {"trackName":"晴天","artistName":"刘瑞琦","collectionName":"房间","artworkUrl100":""},
        {"trackName":"晴天","artistName":"周杰伦","collectionName":"叶惠美","artworkUrl100":"https://is1-ssl.mzstatic.com/image/thumb/c/100x100bb.jpg"}]}"""

    // The shape of Kugou's /api/v3/search/song reply.
    private val kugou = """{"status":1,"data":{"info":[
        {"songname":"<em>晴天</em>","singername":"周杰伦、五月天","album_name":"叶惠美","trans_param":{"union_cover":"http://imge.kugou.com/stdmusic/{size}/20200101/x.jpg"}}]}}"""

    /**
     * Fixed bytes served as the image body; tests compare the saved cover file to them byte for
     * byte.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 0x49, 0x48)

    /**
     * An HttpURLConnection that never touches the network: it reports the given status and streams
     * the given body, and connect and disconnect do nothing.
     */
    private class Recorded(url: URL, private val status: Int, private val body: ByteArray) : HttpURLConnection(url) {
        override fun connect() = Unit
        override fun disconnect() = Unit
        override fun usingProxy() = false
        override fun getResponseCode() = status
        override fun getInputStream(): InputStream = ByteArrayInputStream(body)
    }

    /**
     * Counts every complete call and answers each one with the same assistant message built from
     * content, with empty usage.
     */
    private class Ai(private val content: String) : MusicAiTransport {
        var calls = 0
        override suspend fun complete(connection: AiConnection, messages: JSONArray, tools: JSONArray?, maxTokens: Int): AiReply? {
            calls++
            return AiReply(JSONObject().put("role", "assistant").put("content", content), AssistantUsage())
        }
    }

    /**
     * requested collects URIs in call order, so tests can check the first query and that nothing
     * was fetched at all.
     */
    private fun enricher(directory: Path, ai: MusicAiTransport, catalogues: Boolean, requested: MutableList<String>) = MetadataEnricher(
        directory.resolve("artwork"), LrclibLyricsRepository(directory.resolve("lyrics")), ai,
    ) { uri ->
        requested += uri.toString()
        // With catalogues false even artwork hosts get 404. Otherwise the iTunes host gets the
        // itunes body, the artwork host gets png, and any other host gets 404.
        when {
            !catalogues -> Recorded(uri.toURL(), 404, ByteArray(0))
            uri.host == "itunes.apple.com" -> Recorded(uri.toURL(), 200, itunes.toByteArray())
            uri.host == "is1-ssl.mzstatic.com" -> Recorded(uri.toURL(), 200, png)
            else -> Recorded(uri.toURL(), 404, ByteArray(0))
        }
    }

    /**
     * In the tests below enrichment fills the artist, while the title and the album are expected
     * to stay as set here.
     */
    private val track = Track("t1", "晴天.mp3", "未知歌手", "我的收藏", "4:29", 7)

    @Test
    fun catalogueEntriesRankTheSameSongWithArtworkOnTheStudioAlbumFirst() {
        val results = MetadataEnricher.parseItunes(itunes)
        // Of the four entries the test expects the studio-album entry with artwork to win over the
        // live version, the other artist and the greatest-hits album. Its artwork URL is expected
        // with the 100x100 size segment rewritten to 600x600.
        val best = MetadataEnricher.best(results, "晴天", "周杰伦")!!
        assertEquals("叶惠美", best.album)
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/c/600x600bb.jpg", best.artworkUrl)
        // No entry lists this artist, and an empty title matches nothing, so best returns null in
        // both cases rather than a weak match.
        assertNull(MetadataEnricher.best(results, "晴天", "五月天"))
        assertNull(MetadataEnricher.best(results, "", "周杰伦"))

        // The Kugou entry has highlight tags in the song name and two joined artists. The test
        // expects it to match the plain title and the second artist, with the artists rejoined by
        // a slash, the size placeholder filled with 480 and the scheme turned into https.
        val kugouBest = MetadataEnricher.best(MetadataEnricher.parseKugou(kugou), "晴天", "五月天")!!
        assertEquals("周杰伦 / 五月天", kugouBest.artist)
        assertEquals("https://imge.kugou.com/stdmusic/480/20200101/x.jpg", kugouBest.artworkUrl)
    }

    @Test
    fun enrichmentFillsTheMissingArtistAndCoverButKeepsTheAlbumTheUserSet() = runBlocking {
        val directory = Files.createTempDirectory("enrich")
        val ai = Ai("""{"artist":"别人","album":"别的专辑"}""")
        val requested = mutableListOf<String>()
        // The AI would answer with a different artist and album, but the catalogue matches first,
        // so the AI is never called and its answer never applies.
        val outcome = enricher(directory, ai, catalogues = true, requested).enrichTrack(
            track, BatchEnrichOptions(enrichLyrics = false), DeepSeekConfig(apiKey = "key"), "",
        ) {}
        assertEquals("周杰伦", outcome.track.artist)
        // Album and title stay as they were even though the catalogue match carries another album
        // and a title without the extension.
        assertEquals("我的收藏", outcome.track.album)
        assertEquals("晴天.mp3", outcome.track.title)
        // The cover is downloaded into the artwork directory, so the test checks its parent folder
        // and its bytes rather than a URL.
        val cover = Path.of(outcome.track.artworkPath!!)
        assertEquals(directory.resolve("artwork"), cover.parent)
        assertTrue(Files.readAllBytes(cover).contentEquals(png))
        assertFalse(outcome.aiCalled)
        assertEquals(0, ai.calls)
        // The first request is the catalogue search, with the title percent-encoded as UTF-8 in
        // the term parameter.
        assertTrue(requested.first().startsWith("https://itunes.apple.com/search?term=%E6%99%B4%E5%A4%A9&"))

        // A track with nothing missing is left alone and nothing is requested.
        requested.clear()
        // Artist, album and cover are all present, so enrichTrack must return the track unchanged
        // and make no request.
        val complete = track.copy(artist = "周杰伦", album = "叶惠美", artworkPath = "/covers/mine.jpg")
        assertEquals(complete, enricher(directory, ai, true, requested).enrichTrack(complete, BatchEnrichOptions(enrichLyrics = false), DeepSeekConfig(), "") {}.track)
        assertEquals(emptyList(), requested)
    }

    @Test
    fun batchAsksTheAiOnlyWhenCataloguesFailAndCountsWhatWasFilled() = runBlocking {
        val directory = Files.createTempDirectory("enrich")
        // The reply wraps its object in a fenced json block; the expected result shows that the
        // enricher reads the object from inside the fence.
        val ai = Ai("```json\n{\"artist\":\"周杰伦\",\"album\":\"叶惠美\"}\n```")
        val processed = mutableListOf<Track>()
        val statuses = mutableListOf<String>()
        // Empty album and no cover; the second batch entry has everything filled and needs no
        // work.
        val missing = track.copy(album = "")
        // catalogues is false, so every catalogue and artwork request gets 404 and only the AI can
        // fill the first track.
        val report = enricher(directory, ai, catalogues = false, mutableListOf()).batchEnrichTracks(
            listOf(missing, missing.copy(id = "t2", artist = "周杰伦", album = "叶惠美", artworkPath = "/a.jpg")),
            { statuses += "${it.current}/${it.total} ${it.statusText}" },
            BatchEnrichOptions(enrichLyrics = false),
            DeepSeekConfig(apiKey = "key"),
            "",
        ) { processed += it }
        // One AI call for two tracks, because the complete track never reaches the AI. processed
        // receives only the track that changed, while totalProcessed still counts both, and no
        // cover is filled because every download gets 404.
        assertEquals(1, ai.calls)
        assertEquals(listOf(missing.copy(artist = "周杰伦", album = "叶惠美")), processed)
        assertEquals(2, report.totalProcessed)
        assertEquals(1, report.metadataEnriched)
        assertEquals(0, report.coversEnriched)
        assertEquals(1, report.aiCallsCount)
        // Status lines are recorded as current/total followed by the text, so this entry is the
        // first track's step where the catalogues failed and the AI is asked.
        assertTrue("1/2 公共来源未找到，正在询问 AI…" in statuses)

        // Without a configured key the AI is not asked and the track stays as it was.
        val unconfigured = enricher(directory, ai, catalogues = false, mutableListOf())
            .enrichTrack(missing, BatchEnrichOptions(enrichLyrics = false), DeepSeekConfig(), "") {}
        assertEquals(missing, unconfigured.track)
        assertEquals(1, ai.calls)
    }

    @Test
    fun albumCoverSearchSkipsMismatchesAndCachesTheSavedCover() = runBlocking {
        val store = MusicJsonStore(Files.createTempDirectory("covers"))
        val saved = mutableListOf<String>()
        // The test expects the sources to be tried in order: the first returns another artist's
        // song, the second throws, and the third matches with the artist listed among others.
        val repository = AlbumCoverRepository(
            store,
            catalogSources = listOf(
                { MetadataEnricher.OnlineSearchResult("晴天", "刘瑞琦", "房间", "https://y.gtimg.cn/a.jpg", "A") },
                { error("offline") },
                { MetadataEnricher.OnlineSearchResult("晴天", "周杰伦 / 五月天", "叶惠美", "https://y.gtimg.cn/b.jpg", "B") },
            ),
            saveArtwork = { key, url -> saved += url; store.directory.resolve("$key.cover").also { Files.write(it, png) }.toString() },
        )
        val cover = repository.find(SongRequest("晴天", "周杰伦"), false)!!
        assertEquals("叶惠美", cover.album)
        assertEquals("B", cover.source)
        assertEquals(listOf("https://y.gtimg.cn/b.jpg"), saved)
        // A second find for the same song returns an equal cover without calling saveArtwork
        // again, so the saved cover is reused.
        assertEquals(cover, repository.find(SongRequest("晴天", "周杰伦"), false))
        assertEquals(1, saved.size)

        // QQ catalogue: the requested album wins, compilations rank last, bad album ids are dropped.
        val qq = """{"code":0,"data":{"song":{"list":[
            {"songname":"晴天","singer":[{"name":"周杰伦"}],"albumname":"周杰伦精选","albummid":"000MkMni19ClKG"},
            {"songname":"晴天","singer":[{"name":"周杰伦"}],"albumname":"叶惠美","albummid":"bad mid"},
            {"songname":"晴天","singer":[{"name":"周杰伦"}],"albumname":"叶惠美","albummid":"002jLGWe16Tf1H"}]}}}"""
        val best = repository.parseQqCatalog(qq, SongRequest("晴天", "周杰伦"))!!
        // The expected URL is built from the last entry's album id, so the compilation loses and
        // the bad mid entry is dropped.
        assertEquals("https://y.gtimg.cn/music/photo_new/T002R800x800M000002jLGWe16Tf1H.jpg", best.artworkUrl)
        // A non-zero code yields null rather than an exception.
        assertNull(repository.parseQqCatalog("""{"code":-1}""", SongRequest("晴天", "周杰伦")))
    }
}
