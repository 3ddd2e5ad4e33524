package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.net.HttpURLConnection

private suspend fun BilibiliClient.json(
    sign: Boolean,
    query: Map<String, String>,
    path: String,
): JSONObject = coroutineScope {
    val parameters = if (sign) signed(query) else query
    apiMutex.withLock {
        // Requests are spaced at least 500 ms apart; e.g. if the last one began 200 ms ago this
        // waits 300 ms, and a negative wait is clamped to zero.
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
        ensureActive()
        // Reading the status can block on the network; the watchdog's disconnect is what ends it
        // if the scope is cancelled.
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
        require(bytes.size <= 4_000_000) { "B 站响应过大" }
        val result = JSONObject(String(bytes, Charsets.UTF_8))
        // A missing "code" field counts as -1, so it is treated as a failure rather than success.
        val commandSucceeded = result.optInt("code", -1) == 0
        // A /nav reply that carries data.wbi_img is accepted even when "code" is non-zero.
        val playerMetadataFallback =
            path.endsWith("/nav") && result.optJSONObject("data")?.has("wbi_img") == true
        if (!commandSucceeded && !playerMetadataFallback) {
            error(
                when (val code = result.optInt("code", -1)) {
                    -412, -403, -352, -104, -101 ->
                        "B 站要求登录、验证或暂时限制访问（$code）；可在设置中配置自己的登录 Cookie 后重试"
                    else -> "B 站接口失败（$code）：${result.optString("message").take(180)}"
                },
            )
        }
        // Throws if "data" is absent or not an object, even when "code" is zero.
        result.getJSONObject("data")
    } finally {
        // The watchdog is cancelled so the scope can finish; disconnect also runs on the normal
        // path.
        watchdog.cancel()
        http.disconnect()
    }
}
