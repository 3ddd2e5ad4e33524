/*
 * Sends one non-streaming chat-completion request over HTTPS and turns the JSON reply into an
 * AiReply. complete checks the connection, rewrites legacy model names through effectiveConnection
 * and builds the request body. It then posts the body on the IO dispatcher while a helper
 * coroutine, launched in the caller's context, waits to disconnect the connection if the caller
 * cancels. Finally it reads the size-capped response and takes the first choice's message and the
 * token usage. The companion helpers strip code fences from model text and cut out its outermost
 * JSON array.
 */
package com.velvonor.player.ai

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AssistantUsage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection factory that can be swapped out; the default opens the URI's URL and casts the result
 * to HttpURLConnection.
 */
class MusicAiClient(
    private val openConnection: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
) : MusicAiTransport {
    override suspend fun complete(
        connection: AiConnection,
        messages: JSONArray,
        tools: JSONArray?,
        maxTokens: Int,
    ): AiReply = withContext(Dispatchers.IO) {
        require(connection.configured) { "请在设置中填写 ${connection.provider.label} 的 HTTPS 接口、模型和 API Key" }
        val effective = effectiveConnection(connection)
        val base = effective.baseUrl.trim().trimEnd('/')
        val endpoint = URI(if (base.endsWith("/chat/completions")) base else "$base/chat/completions")
        require(endpoint.scheme == "https" && endpoint.userInfo == null && !endpoint.host.isNullOrBlank()) { "AI 接口必须是有效 HTTPS 地址" }
        // 推理模型不设置 temperature，且 max_tokens 至少为 1024。
        val reasoner = connection.model.contains("reasoner", true)
        // The reasoner check uses the original model name, not the rewritten one: a reasoner model
        // asked for 500 tokens gets 1024, while 2000 stays 2000.
        val effectiveMax = if (reasoner && maxTokens < 1024) 1024 else maxTokens
        val body = JSONObject()
            .put("model", effective.model.trim())
            .put("messages", messages)
            .put("max_tokens", effectiveMax)
            .put("stream", false)
        if (!reasoner) body.put("temperature", 0.3)
        if (endpoint.host.equals("api.deepseek.com", true) && connection.model.trim().lowercase(Locale.ROOT) in setOf("deepseek-flash", "deepseek-v4-flash", "deepseek-v4-flash-vision-exp", "deepseek-v4-pro")
        ) body.put("thinking", JSONObject().put("type", "disabled"))
        // 旧模型名被映射到 deepseek-flash 时，按原模型名是否为 reasoner 切换思考模式。
        if (effective.model != connection.model) {
            // JSONObject.put replaces the earlier "thinking" value, so after a legacy rewrite this
            // setting wins: deepseek-reasoner gets "enabled" and deepseek-chat gets "disabled".
            body.put("thinking", JSONObject().put("type", if (reasoner) "enabled" else "disabled"))
        }
        if (tools != null) body.put("tools", tools).put("tool_choice", "auto")
        val http = openConnection(endpoint)
        // This child of the calling job stays suspended until it is cancelled, either by the
        // caller or by the finally block below.
        val cancellation = CoroutineScope(currentCoroutineContext()).launch(Dispatchers.Default) {
            try {
                awaitCancellation()
            } finally {
                // Disconnecting interrupts the blocking connect/read when the caller cancels us.
                http.disconnect()
            }
        }
        try {
            http.requestMethod = "POST"
            http.instanceFollowRedirects = false
            http.connectTimeout = 15_000
            http.readTimeout = 90_000
            http.doOutput = true
            http.setRequestProperty("Authorization", "Bearer ${connection.apiKey.trim()}")
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
            // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count instead of
            // buffering the body.
            http.setFixedLengthStreamingMode(payload.size)
            http.outputStream.use { it.write(payload) }
            // Stops before blocking on the response if cancellation arrived during the upload.
            coroutineContext.ensureActive()
            val code = http.responseCode
            val rawBytes = (if (code in 200..299) http.inputStream else http.errorStream)
                ?.use { it.readUpTo(4_000_001) } ?: ByteArray(0)
            // The read limit is one byte above the accepted maximum, so a body of exactly
            // 4,000,000 bytes passes and anything larger is rejected.
            require(rawBytes.size <= 4_000_000) { "AI 返回内容过大" }
            val root = try {
                JSONObject(String(rawBytes, StandardCharsets.UTF_8))
            } catch (_: Throwable) {
                error("AI 接口返回了无法解析的内容（HTTP $code）")
            }
            if (code !in 200..299) {
                val raw = root.optJSONObject("error")?.optString("message").orEmpty()
                // The provider's message is cleared of the API key and cut to 250 characters.
                error("${connection.provider.label} 请求失败（HTTP $code）：" + raw.replace(connection.apiKey, "[已隐藏]").take(250))
            }
            // Only the first choice is used.
            val message = root.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message") ?: error("AI 没有返回消息")
            val usage = root.optJSONObject("usage") ?: JSONObject()
            // 同时接受 prompt/completion 与 input/output 两类用量字段。
			val input = usage.optLong("prompt_tokens", usage.optLong("input_tokens", 0L))
			// Cached input tokens may be reported under either details object.
			val cachedInput = usage.optJSONObject("prompt_tokens_details")?.optLong("cached_tokens")
				?: usage.optJSONObject("input_tokens_details")?.optLong("cached_tokens")
				?: 0L
			// For usage
			// {"prompt_tokens":100,"prompt_tokens_details":{"cached_tokens":40},"completion_tokens":20}
			// this yields 100 input, 40 cached and 20 output tokens; adding
			// "prompt_cache_hit_tokens":60 makes cached 60.
			AiReply(
				message,
				AssistantUsage(
					inputTokens = input,
					// prompt_cache_hit_tokens 存在时优先于 details 中的值。
					cachedTokens = usage.optLong("prompt_cache_hit_tokens", cachedInput),
					outputTokens = usage.optLong("completion_tokens", usage.optLong("output_tokens", 0L)),
				)
			)
        } catch (error: IOException) {
            // If the failure came from a cancellation-triggered disconnect, this throws the
            // cancellation instead of the wrapped IOException.
            coroutineContext.ensureActive()
            throw IOException("AI 连接中断，未自动重发；请检查网络后手动重试（未取得本次用量）", error)
        } finally {
            // Ends the watcher coroutine so it does not outlive the call.
            cancellation.cancel()
            // Always release the connection, also on failure or cancellation.
            http.disconnect()
        }
    }

    // For host api.deepseek.com with model " DeepSeek-Chat", the connection is copied with model
    // deepseek-flash; a base URL that fails to parse counts as not the official host.
    companion object {
        // 官方端点上的两个旧模型名映射到 deepseek-flash；自定义端点不改写。
        fun effectiveConnection(connection: AiConnection): AiConnection =
            if (runCatching { URI(connection.baseUrl.trim()).host.equals("api.deepseek.com", true) }
                    .getOrDefault(false) && connection.model.trim().lowercase(Locale.ROOT) in setOf("deepseek-chat", "deepseek-reasoner")
            ) connection.copy(model = "deepseek-flash")
            else connection

        /**
         * "```json\n[1]\n```" becomes "[1]"; at most one leading and one trailing fence are
         * removed.
         */
        fun cleanJson(text: String): String = text.trim()
            .removePrefix("```json").removePrefix("```").removeSuffix("```").trim()

        /**
         * Keeps the text from the first '[' to the last ']', so "Here: [{...}] done" gives
         * "[{...}]"; with no such pair it throws IllegalArgumentException.
         */
        fun objects(text: String): JSONArray {
            val clean = cleanJson(text)
            val start = clean.indexOf('['); val end = clean.lastIndexOf(']')
            require(start >= 0 && end > start) { "AI 未返回可解析的歌曲列表" }
            return JSONArray(clean.substring(start, end + 1))
        }
    }
}
