/*
 * Checks on the IO dispatcher whether a track's source is an existing regular file.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Track

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun audioFileAvailable(track: Track): Boolean = withContext(Dispatchers.IO) {
    val source = track.sourceUri ?: return@withContext false
    runCatching {
        // Sources starting with "file:" are parsed as URIs and all others as plain paths; any
        // parse error gives false.
        val path = if (source.startsWith("file:")) Path.of(URI(source)) else Path.of(source)
        Files.isRegularFile(path)
    }.getOrDefault(false)
}
