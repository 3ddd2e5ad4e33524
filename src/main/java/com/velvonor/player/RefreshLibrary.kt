/*
 * Reloads tracks and playlists from the platform after any pending stop finishes, rematches
 * playlist tracks against the fresh library, and publishes both.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import kotlinx.coroutines.Job

internal suspend fun refreshLibrary(
    stopping: Job?,
    services: PlatformServices,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
) {
    // A null job means no wait; otherwise loading starts only after the stop completes.
    stopping?.join()
    val loadedTracks = services.loadLibrary()
    val refreshedPlaylists = rematchCatalogTracks(services.loadPlaylists(), loadedTracks)
    importedTracks.value = loadedTracks.tracksWithPlaylistArtwork(refreshedPlaylists)
    playlists.value = refreshedPlaylists
}
