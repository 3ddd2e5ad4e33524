package com.velvonor.player.media

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.BiliQrPollResult
import com.velvonor.player.model.BiliQrPollStatus
import com.velvonor.player.model.BiliQrSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * QR-code login: the phone app scans the login address, and polling its key yields the login
 * cookie once the user confirms on the phone.
 */
class BilibiliLoginService {
    /** Null when the service cannot be reached or answers no usable code, so the dialog offers a retry. */
    suspend fun createQrSession(): BiliQrSession? = withContext(Dispatchers.IO) {
        try {
            session(request("https://passport.bilibili.com/x/passport-login/web/qrcode/generate"))
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch, so closing the dialog stops the
            // coroutine instead of returning null.
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /** Network and service failures come back as ERROR, so the dialog keeps polling. */
    suspend fun pollQrStatus(qrcodeKey: String): BiliQrPollResult = withContext(Dispatchers.IO) {
        try {
            // The key is URL-encoded, so a key containing & or = cannot add query parameters.
            pollResult(request("https://passport.bilibili.com/x/passport-login/web/qrcode/poll?qrcode_key=${URLEncoder.encode(qrcodeKey, Charsets.UTF_8)}"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The error text is cut to 120 characters so a long server message cannot flood the
            // dialog.
            BiliQrPollResult(BiliQrPollStatus.ERROR, message = "登录状态查询失败：${error.message.orEmpty().take(120)}")
        }
    }

    private fun request(url: String): JSONObject {
        val http = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 8_000
            http.readTimeout = 10_000
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check below instead of
            // loading another page.
            http.instanceFollowRedirects = false
            http.setRequestProperty("User-Agent", "Mozilla/5.0 Resonance")
            http.setRequestProperty("Referer", "https://www.bilibili.com/")
            check(http.responseCode == HttpURLConnection.HTTP_OK) { "B 站登录接口返回 HTTP ${http.responseCode}" }
            // One byte more than the limit is read. A body of exactly 1,000,000 bytes passes, and
            // anything longer is caught by the next line instead of being cut and parsed.
            val bytes = http.inputStream.use { it.readUpTo(1_000_001) }
            require(bytes.size <= 1_000_000) { "B 站响应过大" }
            val root = JSONObject(String(bytes, Charsets.UTF_8))
            // A reply without a code counts as -1 and fails; only code 0 hands back its data
            // object.
            check(root.optInt("code", -1) == 0) { "B 站登录接口失败（${root.optInt("code", -1)}）：${root.optString("message").take(120)}" }
            // getJSONObject throws when data is missing, and the callers turn that into null or
            // ERROR.
            return root.getJSONObject("data")
        } finally {
            // Runs on every path, including the failed checks.
            http.disconnect()
        }
    }

    companion object {
        /** The login address drawn as a QR matrix, row-major, true for a dark module. */
        internal fun session(data: JSONObject): BiliQrSession {
            val key = data.optString("qrcode_key")
            val url = data.optString("url")
            // Only an https login address is drawn, and a blank key would leave nothing to poll.
            require(key.isNotBlank() && url.startsWith("https://")) { "B 站没有返回有效的登录二维码" }
            // Medium error correction; the matrix size grows with the length of the address.
            val matrix = Encoder.encode(url, ErrorCorrectionLevel.M).matrix
            val size = matrix.width
            // Index i is column i % size, row i / size. With size 25, index 27 is column 2 of row
            // 1. A module value of 1 is dark.
            return BiliQrSession(key, url, size, BooleanArray(size * size) { matrix.get(it % size, it / size).toInt() == 1 })
        }

        /** 86101 not scanned, 86090 scanned but not confirmed, 86038 expired, 0 logged in. */
        internal fun pollResult(data: JSONObject): BiliQrPollResult = when (data.optInt("code", -1)) {
            // Success without a SESSDATA value is reported as an error, since there is no usable
            // cookie.
            0 -> cookie(data.optString("url")).let { cookie ->
                if (cookie.isBlank()) BiliQrPollResult(BiliQrPollStatus.ERROR, message = "登录成功但 B 站没有返回 Cookie，请重试")
                else BiliQrPollResult(BiliQrPollStatus.SUCCESS, cookie = cookie)
            }
            86101 -> BiliQrPollResult(BiliQrPollStatus.WAITING)
            86090 -> BiliQrPollResult(BiliQrPollStatus.SCANNED)
            86038 -> BiliQrPollResult(BiliQrPollStatus.EXPIRED)
            else -> BiliQrPollResult(BiliQrPollStatus.ERROR, message = data.optString("message").ifBlank { "登录状态未知，请刷新二维码" })
        }

        /**
         * The login cookies carried in the success address's query, kept in their encoded form as
         * a Cookie header; blank without SESSDATA.
         */
        internal fun cookie(url: String): String {
            // An address that does not parse gives an empty query, and so a blank cookie.
            val query = runCatching { URI(url).rawQuery }.getOrNull().orEmpty()
            // rawQuery keeps the percent-escapes. A pair without '=' gets an empty value and is
            // dropped by the filter, as are all other names.
            val values = query.split('&').map { it.substringBefore('=') to it.substringAfter('=', "") }
                .filter { (name, value) -> name in setOf("SESSDATA", "bili_jct", "DedeUserID", "DedeUserID__ckMd5") && value.isNotBlank() }
            // The other cookies alone are not enough; without SESSDATA nothing is returned.
            if (values.none { it.first == "SESSDATA" }) return ""
            // Pairs keep their query order, e.g. "SESSDATA=a; bili_jct=b", and a name repeated in
            // the query appears twice.
            return values.joinToString("; ") { (name, value) -> "$name=$value" }
        }
    }
}
