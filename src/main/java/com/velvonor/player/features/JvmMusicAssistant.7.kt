package com.velvonor.player.features

import androidx.compose.runtime.internal.StabilityInferred
import com.velvonor.player.model.MusicSourceInfo
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class JvmMusicAssistant : MusicAssistantServices {
    internal val store = MusicJsonStore()
    private val mutex = Mutex()

    /**
     * State is restored only after the builtin sources install without throwing.
     */
    override suspend fun restoreBuiltinSources(): List<MusicSourceInfo> = task("恢复内置歌源") {
        sources.installBuiltinSources().also { restoreState() }
    }

    override suspend fun installSource(text: String): MusicSourceInfo = task("导入歌源") {
        sources.install(text).also { restoreState() }
    }

    override suspend fun installSourceUrl(url: String): List<MusicSourceInfo> = task("导入歌源地址") {
        // State is restored whether or not the import succeeds.
        try {
            sources.installUrl(url)
        } finally {
            restoreState()
        }
    }

    /**
     * restoreState runs after the change, so it only sees the new enabled flag if enable returned
     * normally.
     */
    override suspend fun enableSource(id: String, enabled: Boolean): Unit = task("设置歌源") {
        sources.enable(id, enabled)
        restoreState()
    }

    override suspend fun removeSource(id: String): Unit = task("卸载歌源") {
        sources.remove(id)
        restoreState()
    }

    /**
     * Searching changes no source set, so no restoreState follows it.
     */
    override suspend fun searchSources(query: String): List<SourceSong> = task("搜索歌源") {
        sources.search(query)
    }

    override suspend fun importSourceSong(song: SourceSong, playlistId: String?): Track = task("下载歌源歌曲") {
        importSourceInternal(song, playlistId)
    }

    override suspend fun prepareSourcePreview(song: SourceSong): String = task("准备试听") {
        sources.preparePreview(song, this)
    }

    override suspend fun clearSourcePreview(): Unit = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because deleting a file blocks, and holds the mutex while
        // doing so. Calling this when no preview file exists is not an error, since deleteIfExists
        // just returns false.
        mutex.withLock { Files.deleteIfExists(store.directory.resolve("source-preview.audio")) }
    }

}
