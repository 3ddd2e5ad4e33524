/*
 * Checks the two pure steps of BilibiliLoginService's QR login, each fed a hand-built JSONObject.
 * session turns the generated login URL into a key plus a square bit matrix. pollResult maps a
 * poll payload to a status, a message and, on success, a cookie string built from the returned
 * URL.
 */
package com.velvonor.player.media

import com.velvonor.player.model.BiliQrPollStatus
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BilibiliLoginServiceTest {
    @Test
    fun theLoginAddressBecomesASquareQrMatrixWithItsFinderPatterns() {
        val session = BilibiliLoginService.session(
            JSONObject("""{"url":"https://account.bilibili.com/h5/account-h5/auth/scan-web?navhide=1&qrcode_key=8f6c2a&from=","qrcode_key":"8f6c2a"}""")
        )
        assertEquals("8f6c2a", session.qrcodeKey)
        // A QR symbol is 21 modules wide plus 4 for each version step, so any valid size leaves
        // remainder zero.
        assertEquals(0, (session.matrixSize - 21) % 4)
        // bits is the matrix flattened row by row and indexed as row * n + column.
        assertEquals(session.matrixSize * session.matrixSize, session.bits.size)
        // The top-left finder pattern: a dark 7-module ring around a light ring and a dark core.
        val n = session.matrixSize
        // Row 0, row 6 and column 0 are dark across the first seven modules, forming the outer
        // square of the finder.
        assertTrue((0 until 7).all { session.bits[it] && session.bits[6 * n + it] && session.bits[it * n] })
        assertTrue(!session.bits[1 * n + 1] && session.bits[3 * n + 3])
        assertFailsWith<IllegalArgumentException> { BilibiliLoginService.session(JSONObject("""{"url":"http://x","qrcode_key":"k"}""")) }
    }

    @Test
    fun pollCodesMapToStatesAndSuccessCarriesTheLoginCookie() {
        // Builds a payload with the given code and url and a message of "m" followed by the code,
        // so the passed-through message can be checked.
        fun poll(code: Int, url: String = "") = BilibiliLoginService.pollResult(JSONObject().put("code", code).put("url", url).put("message", "m$code"))
        assertEquals(BiliQrPollStatus.WAITING, poll(86101).status)
        assertEquals(BiliQrPollStatus.SCANNED, poll(86090).status)
        assertEquals(BiliQrPollStatus.EXPIRED, poll(86038).status)
        // A code with no mapped state still carries the server's message.
        assertEquals("m-1", poll(-1).message)

        val success = poll(
            0,
            "https://passport.biligame.com/x/passport-login/web/crossDomain?DedeUserID=42&DedeUserID__ckMd5=ab12&Expires=1735000000" +
                "&SESSDATA=5e1f%2C1735000000%2Cc3d4*a1&bili_jct=9f8e&gourl=https%3A%2F%2Fwww.bilibili.com",
        )
        assertEquals(BiliQrPollStatus.SUCCESS, success.status)
        // The cookie keeps DedeUserID, DedeUserID__ckMd5, SESSDATA and bili_jct from the query, in
        // that order, joined with "; ". SESSDATA stays percent-encoded, and Expires and gourl are
        // left out.
        assertEquals("DedeUserID=42; DedeUserID__ckMd5=ab12; SESSDATA=5e1f%2C1735000000%2Cc3d4*a1; bili_jct=9f8e", success.cookie)
        // A success without SESSDATA cannot log in, so it is reported as an error.
        assertEquals(BiliQrPollStatus.ERROR, poll(0, "https://passport.biligame.com/x?DedeUserID=42").status)
    }
}
