/*
 * Contract a platform implements for library storage, playlists, sync packages, music import,
 * audio relinking, deletion and metadata enrichment. Default bodies let a platform skip optional
 * features: drag-in import and batch relink throw an error, pickers return null, and the flows are
 * empty or hold null. saveReplacementAudio defaults to updateTracks with a one-item list, so
 * updateTracks also backs that path unless it is overridden.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AudioRelinkCandidate
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.BatchEnrichReport
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

interface LibraryServices {
    suspend fun loadLibrary(): List<Track>
    suspend fun loadPlaylists(): List<Playlist>
    suspend fun savePlaylists(playlists: List<Playlist>)
    suspend fun loadLastSelectedPlaylistId(): String?
    suspend fun saveLastSelectedPlaylistId(playlistId: String?)
    val libraryLocation: String

    suspend fun exportSyncPackage(playlistId: String?): SyncReport
    /**
     * By default, opening the export folder reports failure.
     */
    suspend fun openExportLocation(directory: String): Boolean = false
    suspend fun importSyncPackage(): SyncReport
    suspend fun importMusic(convertToMp3: Boolean = false): ImportReport
    /**
     * The default throws IllegalStateException through error, so callers must only use it on
     * platforms that override it.
     */
    suspend fun importMusicPaths(paths: List<String>, convertToMp3: Boolean = false): ImportReport = error("当前平台不支持文件拖入")
    /**
     * By default a track counts as available whenever it has a source URI, and the file itself is
     * not checked.
     */
    suspend fun audioFileAvailable(track: Track): Boolean = track.sourceUri != null
    suspend fun chooseRelinkDirectory(): List<AudioRelinkCandidate>? = null
    suspend fun saveReplacementAudio(track: Track) = updateTracks(listOf(track))
    suspend fun saveReplacementAudioBatch(matches: List<AudioRelinkMatch>): Pair<Int, List<String>> = error("当前平台不支持批量音频重新定位")
    val externalMusicImports: Flow<List<String>> get() = emptyFlow()
    /**
     * The default getter builds a new flow on each read that always holds null, so no progress is
     * ever shown.
     */
    val importProgress: StateFlow<ImportProgress?> get() = MutableStateFlow<ImportProgress?>(null)
    fun cancelImport() {}
    suspend fun chooseReplacementAudio(track: Track): Track? = null
    suspend fun deleteLocalTrack(track: Track): DeleteTrackReport
    suspend fun batchDeleteTracks(tracks: List<Track>): DeleteTrackReport
    suspend fun updateTracks(tracks: List<Track>)
    /**
     * Progress updates are optional; the default callback ignores them.
     */
    suspend fun batchEnrichTracks(
        options: BatchEnrichOptions,
        tracks: List<Track>,
        onProgress: (BatchEnrichProgress) -> Unit = {}
    ): BatchEnrichReport
}
