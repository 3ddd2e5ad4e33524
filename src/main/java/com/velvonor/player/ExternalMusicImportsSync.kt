/*
 * Runs externally requested music imports one batch at a time, behind other library work. For each
 * batch of URIs the platform emits, it first waits until no operation, initial load or sync is
 * active. It then passes the batch, along with the shared Compose state holders, the import use
 * case and the persistence queue, to runMusicImport.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import kotlinx.coroutines.flow.first

internal class ExternalMusicImportsSync(
    private val services: PlatformServices,
    private val operationInProgress: MutableState<Boolean>,
    private val initialLoadInProgress: MutableState<Boolean>,
    private val syncInProgress: MutableState<SyncAction?>,
    private val musicImport: LibraryImportUseCase,
    private val playlists: MutableState<List<Playlist>>,
    private val importedTracks: MutableState<List<Track>>,
    private val persistence: PersistenceQueue,
    private val previewMode: MutableState<Boolean>,
    private val destination: MutableState<LibraryDestination>,
    private val importMessage: MutableState<String?>
) {
    suspend operator fun invoke() {
        // The collector handles batches in sequence, so a later batch is not taken until the wait
        // and the import call for the previous one have returned.
        services.externalMusicImports.collect { uris ->
            // Wait until no other library operation is running before importing.
            snapshotFlow {
                // Reading these three states inside snapshotFlow makes it emit again whenever any
                // of them changes. A non-null syncInProgress counts as busy, so first resumes only
                // once all three are clear, and at once if they already are.
                operationInProgress.value || initialLoadInProgress.value || syncInProgress.value != null
            }.first { !it }
            // Every argument is passed through unchanged, with the emitted batch going in as
            // requestedUris.
            runMusicImport(
                musicImport = musicImport,
                operationInProgress = operationInProgress,
                syncInProgress = syncInProgress,
                playlists = playlists,
                importedTracks = importedTracks,
                persistence = persistence,
                services = services,
                previewMode = previewMode,
                destination = destination,
                importMessage = importMessage,
                requestedUris = uris
            )
        }
    }
}
