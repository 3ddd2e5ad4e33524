/*
 * Streams a 16 kHz mono PCM file to a speech-recognition WebSocket service and collects the
 * recognized words with their timings. recognize opens the socket with the key as a bearer token
 * and sends run-task, then waits up to 30 s for Events to report task-started. It then streams the
 * file, sends finish-task and waits up to 180 s for task-finished. Events runs on the socket's
 * threads and hands results back through two futures and a synchronized word list. Any failure
 * event, close or error fails both futures, so whichever wait is pending throws.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.model.ImportProgress
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Speech recognition over Bailian's Paraformer WebSocket protocol: run-task, the 16 kHz mono
 * 16-bit PCM as binary frames, finish-task; the words of every finished sentence come back in
 * result-generated events until task-finished or task-failed.
 */
class ParaformerLyricsClient(
    private val http: HttpClient = HttpClient.newHttpClient(),
    private val model: String = "paraformer-realtime-v2",
) : SpeechLyricsTransport {
    override suspend fun recognize(key: String, url: String, pcm: Path, onProgress: (ImportProgress) -> Unit): SpeechRecognition {
        // A random UUID as 32 hex digits without dashes; run-task and finish-task carry the same
        // id.
        val taskId = UUID.randomUUID().toString().replace("-", "")
        val events = Events()
        val socket = http.newWebSocketBuilder()
            .header("Authorization", "bearer $key")
            .connectTimeout(Duration.ofSeconds(15))
            .buildAsync(URI(url), events)
            .await()
        try {
            socket.sendText(command("run-task", taskId, JSONObject()
                .put("task_group", "audio").put("task", "asr").put("function", "recognition").put("model", model)
                .put("parameters", JSONObject().put("format", "pcm").put("sample_rate", 16_000))
                .put("input", JSONObject())), true).await()
            withTimeout(30_000) { events.started.await() }
            val size = Files.size(pcm)
            val name = pcm.fileName.toString()
            var sent = 0L
            var reported = -1
            Files.newInputStream(pcm).use { input ->
                // 200 ms of audio per frame; progress is reported in 5% steps.
                val buffer = ByteArray(6_400)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // copyOf(read) trims a short final read, so no stale bytes from the previous
                    // frame are sent.
                    socket.sendBinary(ByteBuffer.wrap(buffer.copyOf(read)), true).await()
                    sent += read
                    // maxOf(size, 1) avoids division by zero; an empty file sends no frames and so
                    // reports nothing. Example: for a 640,000-byte file, 20 frames make sent =
                    // 128,000, which is 20%.
                    val percent = (sent * 100 / maxOf(size, 1)).toInt()
                    // reported starts at -1, so the first frame always reports. After that, a
                    // report comes only when percent enters a new 5-point bucket, e.g. from 19%
                    // (bucket 3) to 20% (bucket 4).
                    if (percent / 5 != reported) {
                        reported = percent / 5
                        onProgress(ImportProgress("识别歌词音频", name, percent, 100, percent / 100f))
                    }
                }
            }
            socket.sendText(command("finish-task", taskId, JSONObject().put("input", JSONObject())), true).await()
            withTimeout(180_000) { events.finished.await() }
            val words = events.words.toList()
            // The duration is in whole seconds, rounded up at 32,000 bytes per second: 64,001
            // bytes gives 3.
            return SpeechRecognition(AudioLyricAlignment.fromWords(words), words, ((size + 31_999) / 32_000).toInt())
        } finally {
            // abort runs on every exit from the try, so the socket is closed after success and
            // after failure alike.
            socket.abort()
        }
    }

    private fun command(action: String, taskId: String, payload: JSONObject): String =
        JSONObject()
            .put("header", JSONObject().put("action", action).put("task_id", taskId).put("streaming", "duplex"))
            .put("payload", payload)
            .toString()

    private class Events : WebSocket.Listener {
        val started = CompletableFuture<Unit>()
        val finished = CompletableFuture<Unit>()
        // It is filled on the listener's thread and read by recognize once finished completes,
        // hence the synchronized list.
        val words: MutableList<SpeechWord> = java.util.Collections.synchronizedList(mutableListOf())
        private val text = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            // A message can arrive in fragments; text collects them until last, then the whole
            // JSON is parsed and the builder cleared for the next message.
            text.append(data)
            if (last) {
                handle(JSONObject(text.toString()))
                text.setLength(0)
            }
            // Asks for the next message; without this request the socket delivers no further
            // events.
            webSocket.request(1)
            return null
        }

        private fun handle(message: JSONObject) {
            val header = message.optJSONObject("header") ?: JSONObject()
            when (header.optString("event")) {
                "task-started" -> started.complete(Unit)
                "task-finished" -> finished.complete(Unit)
                "task-failed" -> fail(IOException("语音识别失败：${header.optString("error_message").ifBlank { header.optString("error_code") }}"))
                "result-generated" -> {
                    val sentence = message.optJSONObject("payload")?.optJSONObject("output")?.optJSONObject("sentence") ?: return
                    // Only finished sentences count; intermediate results and heartbeats are skipped.
                    if (!sentence.optBoolean("sentence_end") || sentence.optBoolean("heartbeat")) return
                    val items = sentence.optJSONArray("words") ?: return
                    for (index in 0 until items.length()) {
                        val word = items.getJSONObject(index)
                        // Punctuation is appended to its word; begin and end times default to 0
                        // when absent.
                        words += SpeechWord(word.optString("text") + word.optString("punctuation"), word.optLong("begin_time"), word.optLong("end_time"))
                    }
                }
            }
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            fail(IOException("语音识别连接已关闭：$statusCode $reason"))
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            fail(error)
        }

        // completeExceptionally has no effect on a future that is already complete, so a close
        // after task-finished leaves the finished result intact.
        private fun fail(error: Throwable) {
            started.completeExceptionally(error)
            finished.completeExceptionally(error)
        }
    }
}
