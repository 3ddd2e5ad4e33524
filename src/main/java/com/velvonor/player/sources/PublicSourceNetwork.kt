package com.velvonor.player.sources

import com.velvonor.player.io.readUpTo
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The scripts' HTTP over OkHttp. Only public addresses are reached: names resolve through
 * [PublicSourceDns], address literals and every redirect hop pass [publicUrl], and no proxy is used.
 */
internal class PublicSourceNetwork(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(PublicSourceDns())
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) : SourceNetwork {

    /** Options as the script prelude sends them (url, method, headers, body); answers status, headers and body text. */
    override suspend fun request(options: JSONObject): JSONObject {
        val headers = options.optJSONObject("headers") ?: JSONObject()
        // A non-string body, such as a nested JSON object, is sent as its JSON text.
        val body = if (options.has("body") && !options.isNull("body")) options.get("body").toString() else null
        return exchange(options.getString("url"), options.optString("method", "GET").uppercase(), headers, body) { response ->
            // Reading one byte past the limit tells an oversized body from one of exactly the limit.
            val bytes = response.body?.byteStream()?.use { it.readUpTo(MAX_BODY_BYTES + 1) } ?: ByteArray(0)
            require(bytes.size <= MAX_BODY_BYTES) { "歌源响应过大" }
            val charset = response.body?.contentType()?.charset() ?: Charsets.UTF_8
            JSONObject()
                .put("status", response.code)
                .put("headers", JSONObject().apply {
                    // Repeated headers are joined into one value, for example "a, b", under the
                    // lowercased name.
                    response.headers.names().forEach { name -> put(name.lowercase(), response.headers(name).joinToString(", ")) }
                })
                .put("body", String(bytes, charset))
        }
    }

    override suspend fun download(url: String, target: Path, headers: JSONObject, maxBytes: Long): Long =
        exchange(url, "GET", headers, null) { response ->
            if (response.code !in 200..299) throw IOException("下载失败：HTTP ${response.code}")
            val body = response.body ?: throw IOException("下载内容为空")
            // contentLength() is -1 when the length is unknown, which passes here. The loop below
            // then enforces the limit.
            require(body.contentLength() <= maxBytes) { "文件超过大小限制" }
            var written = 0L
            body.byteStream().use { input ->
                Files.newOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        // The count is checked before writing, so the file never holds more than
                        // maxBytes.
                        require(written <= maxBytes) { "文件超过大小限制" }
                        output.write(buffer, 0, read)
                    }
                }
            }
            written
        }

    /** Sends the request, following up to five redirects itself so that each hop is checked. */
    private suspend fun <T> exchange(
        url: String,
        method: String,
        headers: JSONObject,
        body: String?,
        read: (Response) -> T,
    ): T {
        var target = publicUrl(url)
        // Credential headers are compared against this first host on every hop, so a redirect back
        // to it sends them again.
        val originHost = target.toHttpUrlOrNull()?.host
        var verb = method
        var payload = body
        // The first request plus five redirect hops; a redirect answered on the last round falls
        // through to the error below.
        repeat(MAX_REDIRECTS + 1) {
            val request = Request.Builder().url(target).apply {
                // Credentials go only to the host the script asked for, not to a host a redirect names.
                val otherHost = target.toHttpUrlOrNull()?.host != originHost
                headers.keys().forEach { name ->
                    if (!(otherHost && name.lowercase() in CREDENTIAL_HEADERS)) header(name, headers.get(name).toString())
                }
                val type = headers.keys().asSequence().firstOrNull { it.equals("Content-Type", true) }
                    ?.let { headers.get(it).toString().toMediaTypeOrNull() }
                val requestBody = payload?.toRequestBody(type)
                    ?: if (verb in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody(type) else null
                method(verb, requestBody)
            }.build()
            val (location, result) = client.newCall(request).await { response ->
                val next = response.header("Location")?.takeIf { response.isRedirect }
                if (next != null) {
                    (response.request.url.resolve(next)?.toString() ?: throw IOException("重定向地址无效")) to response.code
                } else {
                    null to read(response)
                }
            }
            // A redirect response is closed by await without being read, before the next hop is
            // sent.
            if (location == null) {
                @Suppress("UNCHECKED_CAST")
                return result as T
            }
            target = publicUrl(location)
            // As browsers do: 307 and 308 repeat the request, the others continue with a GET.
            if (result != 307 && result != 308 && verb != "HEAD") {
                verb = "GET"
                payload = null
            }
        }
        throw IOException("歌源重定向次数过多")
    }

    /** Runs the call off the caller's thread; cancelling the coroutine cancels the call. */
    private suspend fun <T> Call.await(read: (Response) -> T): T = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // response.use closes the response even when read throws, and that exception fails
                // the coroutine.
                continuation.resumeWith(runCatching { response.use(read) })
            }
        })
    }

    companion object {
        private const val MAX_REDIRECTS = 5
        /**
         * 16 MiB is 16,777,216 bytes.
         */
        private const val MAX_BODY_BYTES = 16 * 1024 * 1024
        private val CREDENTIAL_HEADERS = setOf("authorization", "cookie", "proxy-authorization")

        /** Checks that url is an http(s) address whose host is a name or a public address, and returns it normalized. */
        fun publicUrl(url: String): String {
            // Overlong input is rejected before parsing.
            val parsed = url.trim().takeIf { it.length <= 8192 }?.toHttpUrlOrNull()
            require(parsed != null) { "歌源地址无效" }
            val host = parsed.host.lowercase()
            require(host != "localhost" && !host.endsWith(".localhost") && !host.endsWith(".local")) {
                "歌源只允许访问公网地址"
            }
            // OkHttp connects to an address literal without asking the DNS, so it is checked here.
            if (host.startsWith("[") || host.contains(':') || host.all { it.isDigit() || it == '.' }) {
                // For a literal, getByName only parses and never queries DNS. OkHttp gives an IPv6
                // host without brackets, which the ':' test catches.
                require(publicAddress(InetAddress.getByName(host))) { "歌源只允许访问公网地址" }
            }
            return parsed.toString()
        }

        /**
         * True for a globally routed unicast address: not loopback, private, link-local, shared
         * (100.64/10), fake-IP or benchmark (198.18/15), documentation, multicast or reserved.
         */
        fun publicAddress(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress
            ) {
                return false
            }
            // Bytes are signed, so 192 arrives as -64 and is masked back to 192.
            val b = address.address.map { it.toInt() and 0xFF }
            if (address is Inet4Address) {
                // Prefixes are checked by byte range. 100.64/10 spans second bytes 64..127,
                // 172.16/12 spans 16..31, and 198.18/15 spans 18..19.
                return !(b[0] == 0 || b[0] == 10 || b[0] == 127 || b[0] >= 224 ||
                    (b[0] == 100 && b[1] in 64..127) ||
                    (b[0] == 169 && b[1] == 254) ||
                    (b[0] == 172 && b[1] in 16..31) ||
                    (b[0] == 192 && b[1] == 0 && b[2] in setOf(0, 2)) ||
                    (b[0] == 192 && b[1] == 168) ||
                    (b[0] == 198 && b[1] in 18..19) ||
                    (b[0] == 198 && b[1] == 51 && b[2] == 100) ||
                    (b[0] == 203 && b[1] == 0 && b[2] == 113))
            }
            // IPv6: only global unicast (2000::/3), less the documentation range 2001:db8::/32.
            return (b[0] and 0xE0) == 0x20 && !(b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0D && b[3] == 0xB8)
        }
    }
}
