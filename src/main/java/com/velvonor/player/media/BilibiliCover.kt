package com.velvonor.player.media

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BilibiliClient.cover(url: String, destination: Path): Path? = withContext(Dispatchers.IO) {
    if (url.isBlank()) return@withContext null
    // Anything that is not a web address is treated as a local file path
    if (!url.startsWith("http")) return@withContext runCatching { Paths.get(url).takeIf { Files.isRegularFile(it) } }.getOrNull()
    val httpsUrl = url.replace("http://", "https://")
    try {
        transfer(httpsUrl, destination, maxBytes = 10_000_000L) { _, _ -> }
        destination
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        Files.deleteIfExists(destination)
        null
    }
}
