package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The playlist to select: the wanted one while it still exists, else the first playlist, else none.
 */
internal fun resolveSelectedPlaylistId(wanted: String?, playlists: List<Playlist>): String =
    playlists.firstOrNull { it.id == wanted }?.id ?: playlists.firstOrNull()?.id.orEmpty()

internal fun selectPlaylist(
    preferences: ApplicationPreferences?,
    selectedPlaylistId: MutableState<String>,
    previewMode: MutableState<Boolean>,
    id: String,
) {
    selectedPlaylistId.value = id
    previewMode.value = false
    preferences?.selectedPlaylist(id)
}

/**
 * Hands the player's mode, volume and speed to the platform whenever they change.
 */
internal suspend fun observePlayer(services: PlatformServices, player: MutableState<PlayerState>) {
    snapshotFlow { player.value.let { Triple(it.shuffleEnabled to it.repeatMode, it.volume, it.playbackSpeed) } }
        .distinctUntilChanged()
        .collect { (mode, volume, speed) ->
            services.setPlaybackMode(mode.first, mode.second)
            services.setVolume(volume)
            services.setPlaybackSpeed(speed)
        }
}

/**
 * Imports through the library use case (the file chooser, or the given paths), then shows the
 * library with what came in. Busy flags keep a second import or a sync from overlapping.
 */
internal suspend fun runMusicImport(
    musicImport: LibraryImportUseCase,
    operationInProgress: MutableState<Boolean>,
    syncInProgress: MutableState<SyncAction?>,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>,
    persistence: PersistenceQueue,
    services: PlatformServices,
    previewMode: MutableState<Boolean>,
    destination: MutableState<LibraryDestination>,
    importMessage: MutableState<String?>,
    convertToMp3: Boolean = false,
    requestedUris: List<String>? = null,
) {
    if (operationInProgress.value || syncInProgress.value != null) return
    operationInProgress.value = true
    try {
        val result = musicImport.execute(convertToMp3, requestedUris) { playlists.value }
        val report = result.report
        if (result.tracks != null && result.playlists != null) {
            importedTracks.value = result.tracks.tracksWithPlaylistArtwork(result.playlists)
            playlists.value = result.playlists
            persistence.submit { persistPlaylists(services, result.playlists) }
            previewMode.value = false
            destination.value = LibraryDestination.Library
        }
        importMessage.value = buildString {
            append(if (report.cancelled) "导入已取消，" else "")
            append("导入 ${report.tracks.size} 首")
            if (report.existingTrackCount > 0) append("，${report.existingTrackCount} 首已在曲库")
            if (report.skippedCount > 0) append("，跳过 ${report.skippedCount} 个文件")
            report.warnings.firstOrNull()?.let { append("：$it") }
        }
    } catch (error: Exception) {
        importMessage.value = "导入失败：${error.message ?: error::class.simpleName.orEmpty()}"
    } finally {
        operationInProgress.value = false
    }
}
