// Stand-in for the LRCLIB lyrics web service (GET /api/get and /api/search), answering from the LRC files of one folder on 127.0.0.1.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import org.json.JSONArray
import org.json.JSONObject

/**
 * A song is named by its [ti:]/[ar:]/[al:]/[length:] tags, or by an "Artist - Title.lrc" file name.
 * The folder is read again on every request, so files can be added while it runs.
 */
object LyricsServiceStandIn {
    fun start(folder: Path, port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/api/") { exchange ->
            exchange.use {
                val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
                // Only the title is matched against q, while LRCLIB's search matches the keyword
                // against the title, artist and album.
                val title = key(query["track_name"] ?: query["q"].orEmpty())
                val artist = key(query["artist_name"].orEmpty())
                val duration = query["duration"]?.toDoubleOrNull()
                val songs = songs(folder).filter { song ->
                    key(song.getString("trackName")).contains(title) && (artist.isEmpty() || key(song.getString("artistName")) == artist)
                }
                // Paths such as /api/get/{id}, which LRCLIB answers by record id, fall to the 404
                // branch here.
                when (exchange.requestURI.path) {
                    "/api/search" -> reply(exchange, 200, JSONArray(songs).toString())
                    "/api/get" -> {
                        // The lookup wants the exact title, and the length within 2 seconds when both are known.
                        val song = songs.firstOrNull { song ->
                            key(song.getString("trackName")) == title &&
                                (duration == null || song.getDouble("duration") <= 0 || Math.abs(song.getDouble("duration") - duration) <= 2)
                        }
                        if (song != null) reply(exchange, 200, song.toString())
                        else reply(exchange, 404, JSONObject().put("code", 404).put("name", "TrackNotFound").put("message", "Failed to find specified track").toString())
                    }
                    else -> reply(exchange, 404, "{}")
                }
            }
        }
        server.start()
        return server
    }

    private fun key(text: String) = text.lowercase().filter { it.isLetterOrDigit() }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun songs(folder: Path): List<JSONObject> = Files.list(folder).use { files ->
        files.filter { it.extension.equals("lrc", ignoreCase = true) }.sorted().toList()
    }.mapIndexed { index, file ->
        val text = String(Files.readAllBytes(file), Charsets.UTF_8).removePrefix("\uFEFF")
        fun tag(name: String) = Regex("^\\[$name:(.*)]\\s*$", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)).find(text)?.groupValues?.get(1)?.trim()
        val fileArtist = file.nameWithoutExtension.substringBefore(" - ", "")
        val length = tag("length")?.split(':')?.mapNotNull { it.trim().toDoubleOrNull() }
        val plain = text.lines().map { it.replace(Regex("\\[[^]]*]"), "").trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        JSONObject()
            .put("id", index + 1)
            .put("trackName", tag("ti") ?: file.nameWithoutExtension.substringAfter(" - "))
            .put("artistName", tag("ar") ?: fileArtist)
            .put("albumName", tag("al") ?: "")
            .put("duration", if (length?.size == 2) length[0] * 60 + length[1] else 0.0)
            .put("instrumental", plain.isEmpty())
            .put("plainLyrics", plain)
            .put("syncedLyrics", if (Regex("\\[\\d+:\\d{2}").containsMatchIn(text)) text else JSONObject.NULL)
    }
}

/**
 * Usage: LyricsServiceStandIn FOLDER [PORT]; prints the address to give LrclibLyricsRepository.
 */
fun main(args: Array<String>) {
    val folder = Paths.get(args.getOrNull(0) ?: error("usage: LyricsServiceStandIn FOLDER [PORT]"))
    val server = LyricsServiceStandIn.start(folder, args.getOrNull(1)?.toInt() ?: 0)
    println("http://127.0.0.1:${server.address.port}")
}
