package com.velvonor.player.features

import com.velvonor.player.model.Lyrics
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicCleanupReport
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JvmMusicAssistant(private val os: String, dataDirectory: File) : MusicAssistantServices {
    private val mutableState = MutableStateFlow(MusicAssistantState(capabilities = SourceCapabilityCodec.capabilities))
    override val state: StateFlow<MusicAssistantState> = mutableState.asStateFlow()

    // Loaded lazily through settings() when not yet cached.
    @Volatile
    var cachedSettings: MusicFeatureSettings? = null

    private val managedStorage = ManagedMusicStorage(dataDirectory)
    private val store = MusicJsonStore(managedStorage)
    private val mutex = Mutex()

    override suspend fun storageReport(checkDuplicates: Boolean): MusicStorageReport = withContext(Dispatchers.IO) {
        // Storage is scanned under the same mutex as other work, so a report never sees a cleanup
        // half done.
        mutex.withLock { managedStorage.report(checkDuplicates) }
    }

    override suspend fun cleanupDownloads(ids: List<String>, includeSaved: Boolean): MusicCleanupReport = task("释放本地下载") {
        val report = managedStorage.cleanup(ids, includeSaved)
        // State is rebuilt after deleting files so the published track list no longer points at
        // removed downloads.
        restoreState()
        report
    }

    override suspend fun restoreDownload(trackId: String): Track = task("重新下载歌曲") {
        val root = store.read()
        val origin = MediaOriginCodec.all(root)[trackId]
            ?: error("没有可用的原始歌源记录")
        // Video-sourced tracks are rebuilt from the stored owned-audio snapshot and fetched again
        // by item id; every other source is re-imported from its saved song record.
        if (origin.sourceId == "bilibili") {
            val snapshot = root.optJSONObject("ownedAudio")?.optJSONObject(trackId)?.optJSONObject("track")
                ?: error("下载记录已缺失")
            val old = MusicFeatureCodec.track(snapshot)
            // Falls back to settings() only when nothing is cached yet, so the current
            // preserveOriginalAudio choice is kept.
            downloadAudio(VideoImportRequest(origin.itemId, old.title, old.artist, old.album, preserveOriginalAudio = (cachedSettings ?: settings()).preserveOriginalAudio))
        } else {
            val saved = root.optJSONObject("sourceSongs")?.optJSONObject(trackId)
                ?: error("歌曲来源记录已缺失")
            val sourceId = saved.getString("sourceId")
            val song = MusicSourceRegistry.parseSong(sourceId, saved.getJSONObject("song"))
                ?: error("歌曲来源记录无效")
            importSourceInternal(song, null)
        }
    }

    /**
     * Only returns the shifted lyrics; nothing is written to the store here.
     */
    override suspend fun saveLyricOffset(track: Track, lyrics: Lyrics, deltaMs: Long): Lyrics = withContext(Dispatchers.IO) {
        lyrics.applyOffset(deltaMs)
    }

    override suspend fun acknowledgeAction(id: String) = withContext(Dispatchers.IO) {
        val current = mutableState.value
        // The read and the write are separate steps outside the mutex, so an action added between
        // them by another coroutine is lost; an id with no match leaves the list unchanged.
        mutableState.value = current.copy(actions = current.actions.filterNot { it.id == id })
    }
}
