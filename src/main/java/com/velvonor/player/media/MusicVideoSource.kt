/*
 * Resolving a link or searching by song yields BilibiliVideo records that download saves to a path
 * while reporting progress; cover fetches artwork and may return null.
 */
package com.velvonor.player.media

import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.SongRequest
import java.nio.file.Path

interface MusicVideoSource {
    suspend fun inspect(link: String): BilibiliVideo
    suspend fun search(song: SongRequest): List<BilibiliVideo>
    suspend fun download(
        video: BilibiliVideo,
        destination: Path,
        onProgress: (ImportProgress) -> Unit
    ): Path
    suspend fun cover(url: String, destination: Path): Path?
}
