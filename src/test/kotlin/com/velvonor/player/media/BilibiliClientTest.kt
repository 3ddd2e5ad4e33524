/*
 * Checks the parsing, filtering and signing helpers of BilibiliClient against hand-built JSON
 * shaped like the site's API data, and checks its host checks. Most tests call one static helper
 * on a JSONObject or string and assert on its result. The coroutine test checks that inspect and
 * cover refuse unsuitable input before anything is fetched. Together the tests cover choosing a
 * video part, allowed hosts, filtering unwanted versions by title, WBI signing and query encoding,
 * parsing and ranking search results, and ordering audio streams.
 */
package com.velvonor.player.media

import com.velvonor.player.model.SongRequest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BilibiliClientTest {
    // The shape of /x/web-interface/view's data for a video of two parts.
    private val view = JSONObject(
        """{"bvid":"BV1xx411c7mD","aid":170001,"title":"周杰伦 合集","pic":"http://i0.hdslb.com/bfs/archive/a.jpg",
           "duration":520,"owner":{"mid":12345,"name":"周杰伦官方"},
           "pages":[{"cid":1001,"page":1,"part":"晴天","duration":269},{"cid":1002,"page":2,"part":"七里香","duration":251}]}"""
    )

    @Test
    fun videoInfoGivesTheRequestedPartWithItsTitleCidDurationAndAnHttpsCover() {
        // Page 2 is picked from pages, so cid, part title and duration come from the second entry
        // (1002, 七里香, 251) rather than the top-level 520-second total. owner.name becomes the
        // uploader.
        val video = BilibiliClient.video(view, 2)
        assertEquals("BV1xx411c7mD", video.bvid)
        assertEquals(1002L, video.cid)
        assertEquals("七里香", video.title)
        assertEquals("周杰伦官方", video.uploader)
        // The cover's http scheme is raised to https, and the host and path stay as given.
        assertEquals("https://i0.hdslb.com/bfs/archive/a.jpg", video.coverUrl)
        assertEquals(251, video.durationSeconds)
        assertEquals(2, video.page)

        // Makes a copy whose pages array keeps only the first entry. With a single part, the
        // top-level title is used instead of the part name.
        val single = JSONObject(view.toString()).put("pages", view.getJSONArray("pages").let { org.json.JSONArray().put(it.get(0)) })
        assertEquals("周杰伦 合集", BilibiliClient.video(single, 1).title)
        // A page beyond the pages list throws IllegalArgumentException instead of falling back to
        // another part.
        assertFailsWith<IllegalArgumentException> { BilibiliClient.video(view, 3) }
    }

    @Test
    fun linksOutsideBilibiliAreRefusedBeforeAnyRequest() = runBlocking {
        // The client takes its cookie from a lambda, so a test can build one without a real login.
        val client = BilibiliClient { "SESSDATA=secret" }
        // Plain text that is neither a link nor a BV id fails with IllegalStateException. A link
        // on a look-alike host fails with IllegalArgumentException. A caller that shows these
        // messages must catch both types.
        assertEquals("请输入 B 站视频链接或 BV 号", assertFailsWith<IllegalStateException> { client.inspect("晴天") }.message)
        assertEquals(
            "仅支持 bilibili.com 或 b23.tv 视频链接",
            assertFailsWith<IllegalArgumentException> { client.inspect("https://bilibili.com.example.org/video/BV1xx411c7mD") }.message,
        )
        // A cover outside the media hosts is not fetched; a local file is taken as it is.
        val local = Files.createTempFile("cover", ".jpg")
        try {
            // An https cover on a host outside the media list returns null instead of a downloaded
            // path.
            assertNull(client.cover("https://example.org/cover.jpg", local.resolveSibling("out.jpg")))
            // A plain filesystem path comes back as the same Path, and the target path is ignored.
            assertEquals(local, client.cover(local.toString(), local.resolveSibling("unused.jpg")))
        } finally {
            Files.deleteIfExists(local)
        }
    }

    @Test
    fun pageAndMediaHostsMatchWholeDomainsOnly() {
        // Matching ignores case and accepts bilibili.com itself, any subdomain of it, and b23.tv.
        listOf("www.bilibili.com", "m.bilibili.com", "bilibili.com", "b23.tv", "WWW.BILIBILI.COM").forEach { assertTrue(BilibiliClient.isPageHost(it), it) }
        // Suffix look-alikes, names that merely contain the domain, the empty string and null are
        // all refused. So the check compares whole domain labels, not substrings.
        listOf("evilbilibili.com", "bilibili.com.example.org", "b23.tv.example.org", "", null).forEach { assertFalse(BilibiliClient.isPageHost(it), "$it") }
        // Media hosts form a separate list: CDN subdomains under bilivideo.com and bilivideo.cn,
        // and image hosts under hdslb.com.
        listOf("upos-sz-mirrorcos.bilivideo.com", "cn-gdfs-ct-01-01.bilivideo.cn", "i0.hdslb.com").forEach { assertTrue(BilibiliClient.isMediaHost(it), it) }
        // A page host is not a media host, so each check only answers for its own list.
        listOf("www.bilibili.com", "hdslb.com.example.org", "notbilivideo.com", null).forEach { assertFalse(BilibiliClient.isMediaHost(it), "$it") }
    }

    @Test
    fun mvLiveCoverAndClipUploadsAreDisallowed() {
        // MV, live, cover, remix, chorus-excerpt, concert and stage-footage markers each flag a
        // title as a version to skip.
        listOf("【官方MV】周杰伦 - 晴天", "晴天 (Live)", "晴天 翻唱", "晴天 remix", "晴天 副歌片段", "晴天 演唱会", "晴天 舞台直拍")
            .forEach { assertTrue(BilibiliClient.disallowedVersion(it), it) }
        // Latin markers must stand as words, so Delivery does not count as live. Quality labels
        // such as lossless or Hi-Res are allowed.
        listOf("周杰伦 - 晴天 无损音质", "Delivery", "晴天 Hi-Res", "Remove Me")
            .forEach { assertFalse(BilibiliClient.disallowedVersion(it), it) }
    }

    @Test
    fun wbiSignatureMatchesThePublishedExample() {
        // The mixin key is derived from the two 32-character keys joined into one 64-character
        // string. The expected 32-character result pins that derivation.
        val mixin = BilibiliClient.mixinKey("7cd084941338484aae1ad9425b84077c" + "4932caff0ff746eab6f01bf08b70ac45")
        assertEquals("ea1db124af3c7062474693fa704f4ff8", mixin)
        // A fixed timestamp makes w_rid deterministic, so any change in parameter order, encoding
        // or hashing gives a different value.
        val signed = BilibiliClient.sign(mapOf("foo" to "114", "bar" to "514", "zab" to "1919810"), mixin, 1702204169)
        assertEquals("8f6f2b5b3d485fe1886cec6a0be8c5d4", signed["w_rid"])
        // encode joins the keys in sorted order and percent-encodes UTF-8, writing a space as %20
        // rather than +.
        assertEquals(
            "bar=%E4%BA%94%E4%B8%80%E5%9B%9B&baz=1919810&foo=one%20one%20four",
            BilibiliClient.encode(sortedMapOf("foo" to "one one four", "bar" to "五一四", "baz" to "1919810")),
        )
        // Characters the signature leaves out are dropped from the values.
        assertEquals("ab", BilibiliClient.sign(mapOf("k" to "a(*)!'b"), mixin, 1)["k"])
    }

    @Test
    fun searchResultsKeepTheSongAndRankTheArtistsStudioUploadFirst() {
        // The shape of /x/web-interface/wbi/search/type's data for search_type=video.
        val data = JSONObject(
            """{"result":[
              {"type":"video","bvid":"BV1aa411c7m1","title":"【官方MV】周杰伦 - <em class=\"keyword\">晴天</em>","author":"周杰伦","mid":1,"pic":"//i0.hdslb.com/a.jpg","duration":"4:30"},
              {"type":"video","bvid":"BV1aa411c7m2","title":"<em class=\"keyword\">晴天</em> 钢琴教学","author":"某UP","mid":2,"pic":"//i0.hdslb.com/b.jpg","duration":"12:01"},
              {"type":"video","bvid":"BV1aa411c7m3","title":"雨天","author":"周杰伦","mid":3,"pic":"//i0.hdslb.com/c.jpg","duration":"4:00"},
              {"type":"video","bvid":"BV1aa411c7m4","title":"<em class=\"keyword\">晴天</em> 高潮 30 秒","author":"周杰伦 Jay","mid":4,"pic":"//i0.hdslb.com/d.jpg","duration":"0:30"},
              {"type":"video","bvid":"BV1aa411c7m5","title":"周杰伦《<em class=\"keyword\">晴天</em>》无损音质 &amp; 歌词","author":"音乐搬运","mid":5,"pic":"//i0.hdslb.com/e.jpg","duration":"4:29"},
              {"type":"video","bvid":"BV1aa411c7m6","title":"<em class=\"keyword\">晴天</em>","author":"周杰伦","mid":6,"pic":"http://i0.hdslb.com/f.jpg","duration":"1:04:29"},
              {"type":"ketang","bvid":"BV1aa411c7m7","title":"晴天","author":"周杰伦"}
            ]}"""
        )
        // Only entries whose type is video are kept, so the ketang entry is dropped and six
        // remain.
        val videos = BilibiliClient.searchResults(data)
        assertEquals(6, videos.size)
        // Highlight em tags are removed from titles and HTML entities are unescaped, so &amp;
        // becomes &.
        assertEquals("周杰伦《晴天》无损音质 & 歌词", videos[4].title)
        // A protocol-relative cover URL gets an https scheme.
        assertEquals("https://i0.hdslb.com/a.jpg", videos[0].coverUrl)
        // An h:mm:ss duration is parsed in full: 1:04:29 gives 3600 + 240 + 29 = 3869 seconds.
        assertEquals(3869, videos[5].durationSeconds)
        assertEquals(5L, videos[4].uploaderId)

        // The expected order is: the plain-title upload by the requested artist, then the lossless
        // copy from another uploader, the piano tutorial, the 30-second clip, and the MV last. 雨天
        // is left out entirely.
        val ranked = BilibiliClient.rank(SongRequest("晴天", "周杰伦"), videos).map { it.bvid }
        assertEquals(listOf("BV1aa411c7m6", "BV1aa411c7m5", "BV1aa411c7m2", "BV1aa411c7m4", "BV1aa411c7m1"), ranked)
    }

    @Test
    fun audioStreamsComeBestBandwidthFirstWithBackupsThenTheWholeFile() {
        // The shape of /x/player/wbi/playurl's data with fnval asking for DASH.
        val dash = JSONObject(
            """{"dash":{"audio":[
                 {"id":30216,"bandwidth":67000,"baseUrl":"https://upos-a.bilivideo.com/64k.m4s","backupUrl":["https://upos-b.bilivideo.com/64k.m4s"]},
                 {"id":30280,"bandwidth":320000,"base_url":"https://upos-a.bilivideo.com/192k.m4s","backup_url":[]}],
               "flac":{"display":true,"audio":{"id":30251,"bandwidth":900000,"baseUrl":"https://upos-a.bilivideo.com/flac.m4s","backupUrl":null}},
               "dolby":{"type":0,"audio":null}}}"""
        )
        // Streams come in descending bandwidth: 900000, 320000, 67000. Each primary URL is
        // followed by its backups. Both baseUrl/backupUrl and base_url/backup_url spellings are
        // read, and an empty or null backup list adds nothing.
        assertEquals(
            listOf(
                "https://upos-a.bilivideo.com/flac.m4s",
                "https://upos-a.bilivideo.com/192k.m4s",
                "https://upos-a.bilivideo.com/64k.m4s",
                "https://upos-b.bilivideo.com/64k.m4s",
            ),
            BilibiliClient.audioUrls(dash),
        )
        // With no dash block, the durl whole-file URL and its backup_url are used instead.
        val whole = JSONObject("""{"durl":[{"url":"https://upos-a.bilivideo.com/v.mp4","backup_url":["https://upos-b.bilivideo.com/v.mp4"]}]}""")
        assertEquals(listOf("https://upos-a.bilivideo.com/v.mp4", "https://upos-b.bilivideo.com/v.mp4"), BilibiliClient.audioUrls(whole))
        // An object with neither block gives an empty list rather than an error.
        assertEquals(emptyList(), BilibiliClient.audioUrls(JSONObject("{}")))
    }
}
