package com.velvonor.player.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jaudiotagger.audio.AudioFileIO
import org.jetbrains.skia.Image

/**
 * Decodes a cover for [ArtworkMemoryCache]: an image file, or with the "embedded:" prefix the
 * picture stored in an audio file's tags. Anything unreadable gives null.
 */
internal suspend fun decodeArtwork(path: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        // After the prefix comes the audio file's path, and its first picture tag is used.
        val bytes = if (path.startsWith("embedded:")) {
            // No tag or no picture gives null bytes, and so a null result.
            AudioFileIO.read(File(path.removePrefix("embedded:"))).tag?.firstArtwork?.binaryData
        } else {
            File(path).readBytes()
        }
        // Skia detects the format from the bytes; data it cannot decode throws and ends as null.
        bytes?.let { Image.makeFromEncoded(it).toComposeImageBitmap() }
    }.getOrNull()
}
