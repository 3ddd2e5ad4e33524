/*
 * Keeps one lyric timing offset per track in an offsets subfolder, in a JSON file named by a hash
 * of the track id; apply copies the stored offset into the lyrics, or returns them unchanged when
 * none is read.
 */
package com.velvonor.player.lyrics

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

object LyricOffsetStore {
    private const val LIMIT_MS = 600_000L

    private fun path(directory: Path, track: Track): Path =
        directory.resolve("offsets").resolve(MusicJsonStore.hash(track.id) + ".json")

    fun read(directory: Path, track: Track): Long? =
        runCatching {
            val file = path(directory, track)
            if (!Files.isRegularFile(file)) return null
            // A missing file, unreadable JSON or absent offsetMs key all yield null.
            JSONObject(String(Files.readAllBytes(file), Charsets.UTF_8))
                .getLong("offsetMs")
                .coerceIn(-LIMIT_MS, LIMIT_MS)
        }.getOrNull()

    fun write(directory: Path, track: Track, offset: Long) {
        // Clamped here and on read, so an offset of 700,000 is stored as 600,000.
        MusicJsonStore.writeJson(
            path(directory, track),
            JSONObject().put("offsetMs", offset.coerceIn(-LIMIT_MS, LIMIT_MS)),
        )
    }

    fun apply(directory: Path, track: Track, lyrics: Lyrics): Lyrics =
        read(directory, track)?.let { lyrics.copy(offsetMs = it) } ?: lyrics
}
