/*
 * Writes lyrics into the local audio file's LYRICS tag. Synchronized lyrics become timestamped
 * lines and unsynchronized lyrics become plain text. Returns true only after a successful commit.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.Track
import java.nio.file.Files
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

internal suspend fun embedLyricsToAudioFile(track: Track, lyrics: Lyrics): Boolean {
    val sourceUri = track.sourceUri ?: return false
    val path = localPath(sourceUri).toAbsolutePath().normalize()
    if (!Files.isRegularFile(path)) return false
    // Any failure while reading, tagging or committing yields false.
    return runCatching {
        val file = AudioFileIO.read(path.toFile())
        val tag = file.tag ?: file.createDefaultTag().also { file.setTag(it) }
        val lrcText = if (lyrics.synchronized) {
            lyrics.lines.joinToString("\n") { line ->
                val ms = ((line.timestampMs ?: 0L) - lyrics.offsetMs).coerceAtLeast(0)
                val min = ms / 60_000
                val sec = (ms / 1_000) % 60
                // For example, 83456 ms gives min 1, sec 23 and cs 45, which formats as
                // "[01:23.45]".
                val cs = (ms / 10) % 100
                "[%02d:%02d.%02d]%s".format(min, sec, cs, line.text)
            }
        } else {
            lyrics.lines.joinToString("\n") { it.text }
        }
        tag.setField(FieldKey.LYRICS, lrcText)
        file.commit()
        true
    }.getOrDefault(false)
}
