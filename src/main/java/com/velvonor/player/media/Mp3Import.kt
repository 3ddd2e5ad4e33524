/*
 * Builds an ffmpeg argument list that writes the first audio stream of a file to an audio file
 * with optional embedded cover and tags, plus stateless helpers that sniff the real container from
 * header bytes, map an extension to a MIME type and hash a file with SHA-256.
 */
package com.velvonor.player.media

import com.velvonor.player.io.readUpTo
import com.velvonor.player.model.VideoImportRequest
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object Mp3Import {
    fun arguments(input: Path, output: Path, request: VideoImportRequest, cover: Path?): Array<String> = buildList {
        addAll(listOf("-hide_banner", "-loglevel", "error", "-nostdin", "-y", "-threads", "0", "-i", input.toString()))
        // Output format comes from the extension, defaulting to mp3 when the name has no dot, so
        // "Song.M4A" gives "m4a".
        val format = output.fileName.toString().substringAfterLast('.', "mp3").lowercase()
        // Cover art is only attached for containers that support an embedded picture stream
        val embedded = cover != null && format in setOf("mp3", "m4a", "flac")
        if (embedded) addAll(listOf("-i", cover.toString()))
        addAll(listOf("-map", "0:a:0"))
        // Input 1 exists only when embedded is true, so the cover's first video stream is mapped
        // and flagged as an attached picture.
        if (embedded) addAll(listOf("-map", "1:v:0", "-c:v", "mjpeg", "-disposition:v:0", "attached_pic"))
        if (request.preserveAudio) addAll(listOf("-c:a", "copy"))
        else addAll(listOf("-c:a", "libmp3lame", "-b:a", "320k"))
        if (format == "mp3") addAll(listOf("-id3v2_version", "3"))
        addAll(listOf(
            "-metadata", "title=${request.title.take(180)}",
            "-metadata", "artist=${request.artist.take(180)}",
            "-metadata", "album=${request.album.take(180)}",
            "-f", if (format == "m4a") "ipod" else format,
            output.toString()
        ))
    }.toTypedArray()

    // Detects the container from the file's magic bytes
    fun originalExtension(path: Path): String? {
        val header = Files.newInputStream(path).use { it.readUpTo(16) }
        if (header.size < 4) return null
        // ADTS must be tested before MPEG sync, because a header such as FF F1 also passes the
        // looser 0xE0 mask.
        return when {
            header.copyOfRange(0, 4).contentEquals("fLaC".toByteArray()) -> "flac"
            header.copyOfRange(0, 4).contentEquals("OggS".toByteArray()) -> "ogg"
            header.size >= 8 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp" -> "m4a"
            String(header, 0, 3, Charsets.US_ASCII) == "ID3" -> "mp3"
            // Raw ADTS AAC frame sync
            header[0].toInt() and 255 == 0xff && header[1].toInt() and 0xf6 == 0xf0 -> "m4a"
            // Raw MPEG audio frame sync
            header[0].toInt() and 255 == 0xff && header[1].toInt() and 0xe0 == 0xe0 -> "mp3"
            else -> null
        }
    }

    fun mime(extension: String): String = when (extension.lowercase()) {
        "m4a" -> "audio/mp4"; "ogg" -> "audio/ogg"; "flac" -> "audio/flac"; else -> "audio/mpeg"
    }

    fun hash(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { stream ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
