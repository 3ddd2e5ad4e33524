/*
 * Caches generated lyric lines as one JSON file per track in a given directory, named by a hash of
 * the track's identifying fields. write stores the lines together with the original lyric lines.
 * read parses only the lines back and returns null for a missing, malformed or invalid file.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.LyricLine
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import org.json.JSONArray
import org.json.JSONObject
import java.nio.file.Files
import java.nio.file.Path

internal object GeneratedLyricsStore {
    private fun file(directory: Path, track: Track): Path =
        directory.resolve(MusicJsonStore.hash(listOf(track.id, track.sourceUri, track.title, track.artist, track.durationText).joinToString("|")) + ".json")

    fun read(directory: Path, track: Track): Lyrics? = runCatching {
        val path = file(directory, track)
        if (!Files.isRegularFile(path)) return@runCatching null
        val json = JSONObject(String(Files.readAllBytes(path), Charsets.UTF_8))
        val array = json.getJSONArray("lines")
        val lines = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            LyricLine(item.getLong("ms"), item.getString("text"))
        }
        // Lines must be non-empty, non-negative and in time order; a failed require throws inside
        // runCatching, and read returns null.
        require(lines.isNotEmpty() && lines.all { it.timestampMs!! >= 0 } && lines.zipWithNext().all { (a, b) -> a.timestampMs!! <= b.timestampMs!! })
        Lyrics(track.id, lines, cached = true, qualityWarning = false, sourceName = "音频识别 · Paraformer", generated = true)
    }.getOrNull()

    fun write(directory: Path, track: Track, lyrics: Lyrics, original: Lyrics?) {
        val json = JSONObject().apply {
            put("lines", JSONArray(lyrics.lines.map { JSONObject().put("ms", it.timestampMs).put("text", it.text) }))
            // Missing original lyrics are stored as an empty array, and read never loads this
            // field.
            put("original", JSONArray((original?.lines.orEmpty()).map { JSONObject().put("ms", it.timestampMs).put("text", it.text) }))
        }
        MusicJsonStore.writeJson(file(directory, track), json)
    }
}
