/*
 * Runs one sync-package export or import and publishes the outcome into Compose state. Each run
 * yields a report whose message is shown. A successful import then reloads the library and
 * playlists, rematches catalog tracks, saves the playlists and restores the selected playlist.
 * Failures other than cancellation become a failed report, and the in-progress flags are cleared
 * however the run ends.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import com.velvonor.player.ui.SyncPackageOutcome
import java.util.concurrent.CancellationException

internal suspend fun runSyncAction(
    activeSyncAction: SyncAction,
    services: PlatformServices,
    playlistId: String?,
    persistence: PersistenceQueue,
    importMessage: MutableState<String?>,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
    selectedPlaylistId: MutableState<String>,
    preferences: ApplicationPreferences?,
    syncResult: MutableState<SyncPackageOutcome?>,
    syncInProgress: MutableState<SyncAction?>,
    showSyncProgress: MutableState<Boolean>,
    previewMode: MutableState<Boolean>
) {
    try {
        val isExport = activeSyncAction == SyncAction.Export
        val report = if (isExport) {
            services.exportSyncPackage(playlistId)
        } else {
            // Let queued persistence work finish before importing.
            persistence.run { }
            services.importSyncPackage()
        }
        importMessage.value = report.message
        // Only a successful import changes library data; an export leaves tracks and playlists as
        // they were.
        if (report.success && activeSyncAction == SyncAction.Import) {
            val loadedTracks = services.loadLibrary()
            val loadedPlaylists = rematchCatalogTracks(services.loadPlaylists(), loadedTracks)
            importedTracks.value = loadedTracks.tracksWithPlaylistArtwork(loadedPlaylists)
            playlists.value = loadedPlaylists
            services.savePlaylists(loadedPlaylists)
            // The current selection is checked against the reloaded playlists before
            // selectPlaylist applies it.
            val restored = resolveSelectedPlaylistId(selectedPlaylistId.value, loadedPlaylists)
            selectPlaylist(preferences, selectedPlaylistId, previewMode, restored)
        }
        // A cancelled report still sets the message above but produces no outcome for the result
        // display.
        if (!report.cancelled) {
            syncResult.value = SyncPackageOutcome(isExport, report)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Throwable) {
        val isExport = activeSyncAction == SyncAction.Export
        val verb = if (isExport) "导出" else "导入"
        // Uses the exception's class name when it has no message.
        importMessage.value = "${verb}失败：${cause.message ?: cause::class.simpleName.orEmpty()}"
        syncResult.value = SyncPackageOutcome(
            isExport,
            SyncReport(success = false, message = importMessage.value.orEmpty())
        )
    } finally {
        // Runs on success, failure and cancellation, so the progress indicator is never left
        // showing.
        syncInProgress.value = null
        showSyncProgress.value = false
    }
}
