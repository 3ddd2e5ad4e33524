package com.velvonor.player.sources

import com.velvonor.player.io.readUpTo
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Allows only public addresses. When the system resolver answers with fake-IP
 * addresses (198.18.0.0/15), the hostname is resolved again over DNS-over-HTTPS
 * and the result is cached for a short time.
 */
internal class PublicSourceDns(
    private val system: Dns = Dns.SYSTEM,
    private val resolveFakeIp: (String) -> List<InetAddress> = Companion::resolveHttps
) : Dns {

    /**
     * An entry is valid only while expiresNanos, an absolute System.nanoTime deadline, is still
     * ahead of the current time.
     */
    private data class Cached(
        val addresses: List<InetAddress>,
        val expiresNanos: Long
    )

    /**
     * Guarded by synchronizing on itself. Insertion order makes the first key the oldest written,
     * and rewriting an existing key keeps its place.
     */
    private val cache = linkedMapOf<String, Cached>()

    override fun lookup(hostname: String): List<InetAddress> {
        val systemAddresses = system.lookup(hostname)
        if (systemAddresses.isNotEmpty() &&
            systemAddresses.all(PublicSourceNetwork::publicAddress)
        ) {
            return systemAddresses
        }
        val onlyFakeIp = systemAddresses.isNotEmpty() &&
            systemAddresses.all(::isFakeIp) &&
            hostname.any(Char::isLetter) &&
            !hostname.contains(':')
        /**
         * An empty answer, or a mix such as one fake-IP and one private address, fails here.
         */
        require(onlyFakeIp) { "歌源只允许访问公网地址" }
        /**
         * The lock is not held during the network call, so concurrent misses may each resolve, and
         * the last write stays in the cache.
         */
        synchronized(cache) {
            val cached = cache[hostname]
            if (cached != null && cached.expiresNanos > System.nanoTime()) {
                return cached.addresses
            }
        }
        val resolved = resolveFakeIp(hostname)
        require(resolved.isNotEmpty() && resolved.all(PublicSourceNetwork::publicAddress)) {
            "歌源只允许访问公网地址"
        }
        synchronized(cache) {
            cache[hostname] = Cached(
                resolved.toList(),
                System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
            )
            // Removes the oldest-inserted entries until 128 remain. Expired entries stay until
            // they are overwritten or evicted.
            while (cache.size > 128) cache.remove(cache.keys.first())
        }
        return resolved
    }

    companion object {
        private fun isFakeIp(address: InetAddress): Boolean {
            val bytes = address.address
            return bytes.size == 4 &&
                (bytes[0].toInt() and 0xFF) == 198 &&
                (bytes[1].toInt() and 0xFF) in 18..19
        }

        /**
         * Built on first use and shared by every call. It uses Dns.SYSTEM, so the lookup of the
         * DNS-over-HTTPS host does not pass back through this class, and it refuses redirects.
         */
        private val resolver by lazy {
            OkHttpClient.Builder()
                .dns(Dns.SYSTEM)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS)
                .build()
        }

        fun resolveHttps(hostname: String): List<InetAddress> {
            val url = "https://cloudflare-dns.com/dns-query".toHttpUrl().newBuilder()
                .addQueryParameter("name", hostname)
                .addQueryParameter("type", "A")
                .build()
            resolver.newCall(
                Request.Builder()
                    .url(url)
                    .header("Accept", "application/dns-json")
                    .build()
            ).execute().use { response ->
                check(response.isSuccessful) { "VPN 地址解析暂不可用，请稍后重试" }
                // Reading one byte past the limit shows an oversized body without buffering all of
                // it.
                val body = response.body?.byteStream()?.use { it.readUpTo(64_001) }
                    ?: error("DNS 响应为空")
                require(body.size <= 64_000) { "DNS 响应过大" }
                val root = JSONObject(String(body, Charsets.UTF_8))
                // In this JSON format, Status 0 is the DNS NOERROR response code.
                check(root.optInt("Status", -1) == 0) { "未能解析歌源地址" }
                val answers = root.optJSONArray("Answer") ?: error("未能解析歌源地址")
                // Only the first 32 answers are considered. Type 1 is an A record, so entries such
                // as CNAMEs in the chain are skipped.
                return (0 until minOf(answers.length(), 32)).mapNotNull { index ->
                    val answer = answers.optJSONObject(index) ?: return@mapNotNull null
                    val data = answer.optString("data")
                    if (answer.optInt("type") != 1 ||
                        !data.matches(Regex("""(?:[0-9]{1,3}\.){3}[0-9]{1,3}"""))
                    ) {
                        return@mapNotNull null
                    }
                    // Reached only for dotted-quad text that matched the regex.
                    InetAddress.getByName(data)
                }.distinct()
            }
        }
    }
}
