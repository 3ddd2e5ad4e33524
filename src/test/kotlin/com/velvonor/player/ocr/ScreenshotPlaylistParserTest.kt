/*
 * Checks ScreenshotPlaylistParser.parse, which turns OCR pages of positioned text lines into named
 * playlists of SongRequest. A title row pairs with the shorter line just below it, and that line
 * is split into artist and album. Header, button, counter, index, badge and low-confidence lines
 * produce no songs. The name comes from an instruction, from the tallest header, or from a default
 * when neither is present.
 */
package com.velvonor.player.ocr

import com.velvonor.player.model.SongRequest
import kotlin.test.Test
import kotlin.test.assertEquals

class ScreenshotPlaylistParserTest {
    /**
     * The width grows by 20 pixels per character. Right and bottom edges follow from left, top and
     * height.
     */
    private fun line(text: String, left: Int, top: Int, height: Int = 40, confidence: Float = 0.9f) =
        OcrLine(text, left, top, left + 20 * text.length, top + height, confidence)

    @Test
    fun pairsTitleAndArtistRowsBelowTheActionButtonsUnderTheTallestHeader() {
        val page = OcrPage(
            1080, 2000,
            listOf(
                line("夜跑歌单", 100, 100, height = 70),
                line("播放全部", 100, 250),
                line("1", 20, 400),
                line("晴天", 100, 400),
                line("周杰伦 - 叶惠美", 100, 445, height = 30),
                line("VIP", 600, 400),
                line("Numb", 100, 520),
                line("Linkin Park · Meteora", 100, 565, height = 30),
                line("模糊", 100, 640, confidence = 0.3f),
            ),
        )
        // The 70-high 夜跑歌单 is the tallest line and names the playlist. Rows start below 播放全部. The
        // index 1, the VIP badge and the 0.3-confidence line add nothing.
        val playlists = ScreenshotPlaylistParser.parse(listOf(page))
        assertEquals(
            listOf(
                RecognizedPlaylist(
                    "夜跑歌单",
                    listOf(SongRequest("晴天", "周杰伦", "叶惠美"), SongRequest("Numb", "Linkin Park", "Meteora")),
                )
            ),
            playlists,
        )
    }

    @Test
    fun instructionNamesThePlaylistAndRepeatsAcrossPagesCollapse() {
        val rows = listOf(line("Jay-Z Song", 100, 400), line("Jay-Z", 100, 445, height = 30))
        val playlists = ScreenshotPlaylistParser.parse(
            listOf(OcrPage(1080, 2000, rows), OcrPage(1080, 2000, rows)),
            instruction = "把歌单命名为：通勤",
        )
        // The text after the colon names the playlist, and the identical pair on the second page
        // is merged. A subtitle with no separator is all artist, so the album is empty.
        assertEquals(listOf(RecognizedPlaylist("通勤", listOf(SongRequest("Jay-Z Song", "Jay-Z", "")))), playlists)
    }

    @Test
    fun aHyphenNextToChineseSplitsArtistFromAlbumAndUnpairedRowsGiveNoPlaylist() {
        val song = listOf(line("稻香", 100, 400), line("周杰伦-魔杰座", 100, 445, height = 30))
        // With no header the default name 截图歌单 is used. An unspaced hyphen between Chinese text
        // still splits artist from album.
        assertEquals(
            listOf(RecognizedPlaylist("截图歌单", listOf(SongRequest("稻香", "周杰伦", "魔杰座")))),
            ScreenshotPlaylistParser.parse(listOf(OcrPage(1080, 2000, song))),
        )
        // Chrome, counters and a lone title never pair, so local OCR reports that nothing was found.
        val chrome = listOf(line("播放全部", 100, 250), line("共 20 首", 100, 320), line("晴天", 100, 400))
        // Nothing pairs, so the result is an empty list rather than a playlist with no songs.
        assertEquals(emptyList(), ScreenshotPlaylistParser.parse(listOf(OcrPage(1080, 2000, chrome))))
    }
}
