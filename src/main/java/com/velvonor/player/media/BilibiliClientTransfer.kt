package com.velvonor.player.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.outputStream

private suspend fun BilibiliClient.transfer(
    url: String,
    destination: Path,
    limit: Long,
    redirects: Int,
    progress: (Long, Long) -> Unit,
) = coroutineScope {
    val uri = URI(url)
    // The first URL and every redirect target must be plain HTTPS on the default port to an
    // allowed media host with no user info.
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
            // Each hop spends one unit of redirects, so redirects = 0 rejects any further 3xx.
            require(redirects > 0) { "媒体跳转次数过多" }
            val location = http.getHeaderField("Location")
                ?: error("媒体跳转地址缺失")
            // The redirect target is resolved against the current URI, so relative Location values
            // work.
            return@coroutineScope transfer(
                url = uri.resolve(location).toString(),
                destination = destination,
                limit = limit,
                redirects = redirects - 1,
                progress = progress,
            )
        }
        check(http.responseCode == HttpURLConnection.HTTP_OK) { "媒体下载失败（HTTP ${http.responseCode}）" }
        val size = http.contentLengthLong
        // An unknown length is -1 and passes here; the running total below still enforces the
        // limit.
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
                    // Progress is reported at most every 100 ms, plus once more after the copy
                    // ends.
                    if (now - last >= 100L) {
                        progress(done, size)
                        last = now
                    }
                }
                // Empty bodies fail; with a known length the byte count must match exactly, e.g.
                // 999 of 1000 bytes is rejected.
                require(done > 0 && (size <= 0 || done == size)) { "音频下载不完整" }
                progress(done, size)
            }
        }
    } finally {
        watchdog.cancel()
        http.disconnect()
    }
}
