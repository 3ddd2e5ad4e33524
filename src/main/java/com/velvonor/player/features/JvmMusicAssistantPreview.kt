package com.velvonor.player.features

import com.velvonor.player.media.BilibiliClient
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SourceSong
import java.nio.file.Files
import org.json.JSONObject

/**
 * Rejects disallowed versions before any network call, then rejects trial or preview metadata, so
 * nothing is downloaded for an unusable source.
 */
private suspend fun JvmMusicAssistant.prepareSourcePreview(song: SourceSong): String {
    require(
        !BilibiliClient.disallowedVersion("${song.title} ${song.version}")
    ) { "此候选版本需要先核对" }
    val details = sources.details(song)
    val metadata = JSONObject(details.raw)
    require(
        !metadata.optBoolean("isTrial") &&
            !metadata.optBoolean("isPreview")
    ) { "此来源只有试听片段，请换一个来源" }
    val media = sources.media(details)
    // Always writes to the same fixed file, so each new preview overwrites the last one.
    val destination = store.directory.resolve("source-preview.audio")
    try {
        status(
            ImportProgress(
                "准备试听音频",
                song.title,
                message = "仅临时准备，不加入曲库；最多试听 30 秒"
            )
        )
        // Download is capped at 64 MiB.
        sources.network.download(
            url = media.getString("url"),
            destination = destination,
            headers = media.optJSONObject("headers") ?: JSONObject(),
            maxBytes = 67_108_864L
        )
    } catch (error: Exception) {
        // A failed or cancelled download deletes the partial file before rethrowing, so no
        // truncated audio is left behind.
        Files.deleteIfExists(destination)
        throw error
    }
    return destination.toString()
}
