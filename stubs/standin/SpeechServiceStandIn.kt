// Stand-in for Bailian's Paraformer speech-recognition WebSocket service on 127.0.0.1: words and timings come from the energy of the PCM it receives.
package standin

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speaks the client side of run-task / binary audio / finish-task. The audio (16 kHz mono 16-bit)
 * is cut into 50 ms frames; runs of frames louder than the track's own level are words, words
 * closer than 700 ms form a sentence, and each word's syllable is picked from its zero-crossing
 * rate, so the text follows the sound rather than a script.
 */
object SpeechServiceStandIn {
    private const val FRAME = 800
    private val syllables = listOf("嗯", "啊", "哦", "呀", "啦", "哩", "嘻", "嘶")

    /**
     * With a keystore (PKCS12, password "changeit") the service speaks wss, otherwise plain ws.
     */
    fun start(port: Int = 0, keyStore: File? = null): ServerSocket {
        val loopback = InetAddress.getLoopbackAddress()
        val server = if (keyStore == null) ServerSocket(port, 16, loopback) else {
            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, "changeit".toCharArray()) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.serverSocketFactory.createServerSocket(port, 16, loopback)
        }
        thread(isDaemon = true, name = "speech-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: continue
                thread(isDaemon = true) { runCatching { socket.use(::serve) } }
            }
        }
        return server
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream()
        val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }.toList()
            .drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val key = headers["sec-websocket-key"]
        // Any non-blank credential after the scheme word passes, whereas the real service rejects
        // an API key it does not recognise.
        if (key == null || headers["authorization"].orEmpty().substringAfter(' ', "").isBlank()) {
            output.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        output.flush()
        val audio = java.io.ByteArrayOutputStream()
        var taskId = ""
        while (true) {
            val (opcode, payload) = readMessage(input) ?: return
            when (opcode) {
                1 -> {
                    val header = JSONObject(String(payload, Charsets.UTF_8)).getJSONObject("header")
                    taskId = header.optString("task_id")
                    // The run-task parameters, such as format and sample_rate, are never read
                    // here, so the audio is always taken as 16 kHz 16-bit little-endian PCM,
                    // unlike the real service, which follows the declared format.
                    when (header.optString("action")) {
                        "run-task" -> send(output, event(taskId, "task-started"))
                        "finish-task" -> {
                            // Results come only after finish-task, and each one is a finished
                            // sentence; the real service streams result-generated events while
                            // audio arrives, including partial ones with sentence_end false.
                            sentences(audio.toByteArray()).forEach { sentence ->
                                send(output, event(taskId, "result-generated", JSONObject().put("output", JSONObject().put("sentence", sentence))))
                            }
                            send(output, event(taskId, "task-finished"))
                        }
                        else -> send(output, event(taskId, "task-failed").also { it.getJSONObject("header").put("error_code", "InvalidParameter").put("error_message", "unknown action") })
                    }
                }
                2 -> audio.write(payload)
                8 -> { writeFrame(output, 8, payload); return }
                9 -> writeFrame(output, 10, payload)
            }
        }
    }

    private fun sentences(pcm: ByteArray): List<JSONObject> {
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val frames = (0 until samples.remaining() / FRAME).map { frame ->
            var energy = 0.0
            var crossings = 0
            for (i in frame * FRAME until (frame + 1) * FRAME) {
                val value = samples.get(i).toDouble()
                energy += value * value
                if (i > frame * FRAME && (value >= 0) != (samples.get(i - 1) >= 0)) crossings++
            }
            sqrt(energy / FRAME) to crossings
        }
        if (frames.isEmpty()) return emptyList()
        val threshold = maxOf(300.0, frames.sumOf { it.first } / frames.size * 0.8)
        // Loud runs of frames, each at most 12 frames (600 ms) long, are the words.
        val words = mutableListOf<IntRange>()
        var start = -1
        for (index in 0..frames.size) {
            val loud = index < frames.size && frames[index].first >= threshold
            if (loud && start < 0) start = index
            if (start >= 0 && (!loud || index - start == 12)) {
                if (index - start >= 2) words += start until index
                start = if (loud) index else -1
            }
        }
        val groups = mutableListOf<MutableList<IntRange>>()
        words.forEach { word ->
            if (groups.isEmpty() || word.first - groups.last().last().last > 14) groups += mutableListOf(word) else groups.last() += word
        }
        return groups.map { group ->
            val items = group.mapIndexed { index, word ->
                val rate = word.sumOf { frames[it].second } / word.count()
                JSONObject()
                    .put("begin_time", word.first * 50L)
                    .put("end_time", (word.last + 1) * 50L)
                    .put("text", syllables[(rate / 40).coerceIn(0, syllables.size - 1)])
                    .put("punctuation", if (index == group.size - 1) "。" else "")
            }
            JSONObject()
                .put("begin_time", group.first().first * 50L)
                .put("end_time", (group.last().last + 1) * 50L)
                .put("text", items.joinToString("") { it.getString("text") + it.getString("punctuation") })
                .put("sentence_end", true)
                .put("words", JSONArray(items))
        }
    }

    private fun event(taskId: String, name: String, payload: JSONObject = JSONObject()) =
        JSONObject().put("header", JSONObject().put("task_id", taskId).put("event", name).put("attributes", JSONObject())).put("payload", payload)

    private fun send(output: OutputStream, message: JSONObject) = writeFrame(output, 1, message.toString().toByteArray(Charsets.UTF_8))

    private fun writeFrame(output: OutputStream, opcode: Int, payload: ByteArray) {
        output.write(0x80 or opcode)
        when {
            payload.size < 126 -> output.write(payload.size)
            payload.size < 65_536 -> { output.write(126); output.write(payload.size shr 8); output.write(payload.size and 0xff) }
            else -> { output.write(127); output.write(ByteBuffer.allocate(8).putLong(payload.size.toLong()).array()) }
        }
        output.write(payload)
        output.flush()
    }

    /**
     * One whole message (continuation frames joined), unmasked; null when the client is gone.
     */
    private fun readMessage(input: DataInputStream): Pair<Int, ByteArray>? {
        val message = java.io.ByteArrayOutputStream()
        var opcode = -1
        while (true) {
            val first = input.read()
            if (first < 0) return null
            val second = input.readUnsignedByte()
            val length = when (val size = second and 0x7f) {
                126 -> input.readUnsignedShort().toLong()
                127 -> input.readLong()
                else -> size.toLong()
            }
            if (length > 64L * 1024 * 1024) throw IOException("frame too large")
            val mask = if (second and 0x80 != 0) ByteArray(4).also(input::readFully) else null
            val payload = ByteArray(length.toInt()).also(input::readFully)
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            val frameCode = first and 0x0f
            // Control frames may arrive between the frames of a fragmented message.
            if (frameCode >= 8) return frameCode to payload
            if (frameCode != 0) opcode = frameCode
            message.write(payload)
            if (first and 0x80 != 0) return opcode to message.toByteArray()
        }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}

/**
 * Usage: SpeechServiceStandIn [PORT] [KEYSTORE]. With a keystore it serves wss; when the file does
 * not exist yet, a self-signed one for 127.0.0.1 is made with the JDK's keytool. The program then
 * trusts it when started with -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 */
fun main(args: Array<String>) {
    val keyStore = args.getOrNull(1)?.let(::File)
    if (keyStore != null && !keyStore.exists()) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val status = ProcessBuilder(keytool, "-genkeypair", "-alias", "speech", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", keyStore.path, "-storepass", "changeit").inheritIO().start().waitFor()
        check(status == 0) { "keytool failed" }
    }
    val server = SpeechServiceStandIn.start(args.getOrNull(0)?.toInt() ?: 0, keyStore)
    println((if (keyStore == null) "ws" else "wss") + "://127.0.0.1:${server.localPort}/api-ws/v1/inference")
    Thread.currentThread().join()
}
