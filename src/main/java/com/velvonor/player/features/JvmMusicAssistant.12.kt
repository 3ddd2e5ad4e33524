package com.velvonor.player.features

import androidx.compose.runtime.internal.StabilityInferred
import com.velvonor.player.io.readUpTo
import com.velvonor.player.media.MusicVideoSource
import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.MusicAssistantServices
import java.nio.file.Files
import java.nio.file.Path

@StabilityInferred(parameters = 0)
class JvmMusicAssistant(
    private val bili: MusicVideoSource,
) : MusicAssistantServices {
    // Accepts the file only if its header carries JPEG, PNG or WebP magic bytes.
    private fun validArtwork(path: Path): Boolean {
        // At most 12 bytes are read, enough for the longest signature checked; a shorter file
        // yields a shorter array, so each branch checks size first.
        val header = Files.newInputStream(path).use { it.readUpTo(12) }
        // JPEG needs only its two-byte start marker; PNG compares all eight signature bytes; WebP
        // is a RIFF container marked "WEBP" at bytes 8 to 12.
        return (header.size >= 3 && header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte()) ||
            (header.size >= 8 && header.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))) ||
            (header.size >= 12 && header.decodeToString(0, 4) == "RIFF" && header.decodeToString(8, 12) == "WEBP")
    }
    override suspend fun inspectVideo(link: String): BilibiliVideo? = task("读取视频信息") { bili.inspect(link) }

    override suspend fun importVideo(request: VideoImportRequest): Track? = task("导入 B 站音频") { download(request) }

    /**
     * The step id joins artist and title, so two requests with the same pair share one id.
     */
    private suspend fun download(request: VideoImportRequest): Track? {
        val id = "下载 · ${request.artist} - ${request.title}"
        return step(id, "video", payload = videoPayload(request)) { downloadAudio(request) }
    }
}
