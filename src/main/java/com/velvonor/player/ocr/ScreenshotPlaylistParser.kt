/*
 * Turns OCR text from playlist screenshots into named playlists of song requests. For each page it
 * drops low-confidence and interface text and strips track-number cells. It then merges boxes on
 * one baseline into rows and pairs each title row with the aligned row below it, which holds the
 * artist and album. The playlist name comes from the instruction or from the tallest line above
 * the songs. Songs collect under that name across pages, and duplicates are removed at the end.
 */
package com.velvonor.player.ocr

import com.velvonor.player.model.SongRequest
import kotlin.math.abs

object ScreenshotPlaylistParser {
    const val VERSION = "ppocr-v5-layout-1"

    private val chrome = setOf(
        "返回","搜索","歌曲","歌单","专辑","歌手","全部","收藏","下载","评论","分享","编辑","管理","排序","多选",
        "播放","播放全部","随机播放","首页","发现","我的","音乐","关注","推荐","歌词","更多",
        "添加歌曲","最近播放","收藏全部",
    )
    private val badge = Regex("(?i)^(VIP|SVIP|SQ|HQ|MV|Hi-Res|FLAC|臻品|无损|试听|独家|付费|免费|标准|高品质|超清母带)$")
    private val counter = Regex(
        "^\\d{1,2}[:：]\\d{2}$|^[\\d\\s.]+[%万亿]$|^(?:播放全部|随机播放|歌曲|共|全部|收藏|评论|下载)[（(]?\\s*\\d+.*|^\\d+\\s*首.*"
    )
    /**
     * Rejects blank text, exact interface words, quality badges, durations, percentages, counts
     * and creator, date or intro lines.
     */
    private fun usable(text: String) = text.isNotBlank() && text !in chrome && !badge.matches(text) &&
        !counter.matches(text) && !text.startsWith("创建者") && !text.startsWith("创建时间") &&
        !text.startsWith("更新于") && !text.startsWith("简介：")

    fun parse(pages: List<OcrPage>, instruction: String = ""): List<RecognizedPlaylist> {
        val result = linkedMapOf<String, MutableList<SongRequest>>()
        val instructedName = Regex("(?:歌单命名为|歌单名称|歌单名为|歌单叫|歌单名)[：:\\s]*[“\"]?([^”\"\\n，。]{1,60})")
            .find(instruction)?.groupValues?.get(1)?.trim()
        var currentName = instructedName ?: "截图歌单"
        for (page in pages) {
            // The highest bottom edge of any play-all or shuffle button marks where the song list
            // starts; rows beginning above it are treated as header.
            val actionTop = page.lines
                .filter { "播放全部" in it.text || "随机播放" in it.text }
                .minOfOrNull { it.bottom }
            val visible = page.lines.filter { it.confidence >= 0.50f && usable(it.text.trim()) }
            val body = visible.filter {
                !it.text.all { character -> character.isDigit() || character.isWhitespace() }
                    && it.left < page.width * 0.80
            }
            // median left edge of text lines; purely numeric lines left of it are track numbers
            val titleLeft = body.map { it.left }.sorted().let { it.getOrNull(it.size / 2) ?: 0 }
            // Digit-only boxes ending left of the title column are dropped before merging, so
            // track numbers never join title text; with titleLeft 120 and height 30, right must be
            // below 110.
            val allRows = mergeRows(visible.filterNot {
                it.text.all { character -> character.isDigit() || character.isWhitespace() }
                    && it.right < titleLeft - it.height / 3
            })
            val rows = allRows.filter { actionTop == null || it.top >= actionTop }
            // a song is a title row followed by an aligned, not much taller artist/album row
            val pairs = mutableListOf<Pair<OcrLine, OcrLine>>()
            var index = 0
            while (index + 1 < rows.size) {
                val title = rows[index]
                val meta = rows[index + 1]
                val gap = meta.top - title.bottom
                // The allowed left-edge drift grows with page width; 1080 px gives 90, narrow
                // pages fall back to 20.
                val aligned = abs(title.left - meta.left) <= maxOf(20, page.width / 12)
                // On rejection the index moves by one only, so the rejected meta row can still be
                // tried as the next title.
                if (!aligned || gap < -title.height / 4 || gap > maxOf(12, title.height * 2) ||
                    meta.height > title.height * 1.35 || title.left >= page.width * 0.80 ||
                    title.text.contains("首歌曲") || title.text.contains("首音乐")
                ) { index++; continue }
                pairs += title to meta
                index += 2
            }
            if (pairs.isNotEmpty()) {
                if (instructedName == null) {
                    // the playlist name is the tallest usable line above the song list
                    val first = pairs.first().first
                    // The name is replaced only when a tall enough line is found, so a later page
                    // without a header keeps adding to the previous playlist.
                    allRows.filter {
                        it.bottom < (actionTop ?: first.top) &&
                            it.height >= first.height * 1.15 && usable(it.text)
                    }.maxByOrNull { it.height }?.let { currentName = it.text.take(80) }
                }
                val target = result.getOrPut(currentName) { mutableListOf() }
                for ((title, meta) in pairs) {
                    val metadata = meta.text.replace(Regex("^歌手[：:]\\s*"), "")
                    // Splits on a spaced dash or bar, an unspaced long dash, dot or bar, or a
                    // hyphen touching a CJK character, so hyphens inside Latin names stay intact.
                    val separator = Regex("\\s+[-–—·|｜]\\s+|\\s*[–—·|｜]\\s*|(?<=[\\u3400-\\u9FFF])\\s*-\\s*|\\s*-\\s*(?=[\\u3400-\\u9FFF])")
                    val parts = metadata.split(separator, limit = 2)
                    val artist = parts.first().trim().take(180)
                    val album = parts.getOrNull(1)?.trim().orEmpty().take(180)
                    if (usable(artist) && title.text.length <= 180) target += SongRequest(title.text.trim(), artist, album)
                }
            }
        }
        // Songs count as duplicates when their lowercase letters and digits of title and artist
        // match; the first is kept, and empty playlists are dropped.
        return result.map { (name, songs) ->
            RecognizedPlaylist(name, songs.distinctBy { key(it.title) + "|" + key(it.artist) })
        }.filter { it.songs.isNotEmpty() }
    }

    private fun key(value: String) =
        value.lowercase().filter(Char::isLetterOrDigit)

    private fun mergeRows(lines: List<OcrLine>): List<OcrLine> {
        val rows = mutableListOf<MutableList<OcrLine>>()
        for (line in lines.sortedBy { it.top }) {
            val row = rows.lastOrNull()
            // Sums of top and bottom are twice the centre, so the test keeps lines whose centres
            // are within half the smaller height. For example, 100–140 and 110–150 differ by 20 ≤
            // 40 and merge.
            if (row == null || abs((row.first().top + row.first().bottom) - (line.top + line.bottom)) >
                minOf(row.first().height, line.height)
            ) rows += mutableListOf(line) else row += line
        }
        return rows.map { row ->
            val ordered = row.sortedBy { it.left }
            OcrLine(
                text = ordered.joinToString(" ") { it.text.trim() },
                left = row.minOf { it.left },
                top = row.minOf { it.top },
                right = row.maxOf { it.right },
                bottom = row.maxOf { it.bottom },
                confidence = row.minOf { it.confidence },
            )
        }
    }
}
