/*
 * Reloads the library and playlists from the platform services and brings the shared state in line
 * with them. Tracks get playlist artwork before being stored. The custom queue drops entries no
 * longer in the library. The current track is replaced by its reloaded copy, or playback is
 * stopped and the player reset. The music assistant, when present, then gets the new snapshot.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork

internal suspend fun syncLibrary(
    services: PlatformServices,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
    customQueue: MutableState<List<Track>?>,
    player: MutableState<PlayerState>,
) {
    val tracks = services.loadLibrary()
    val loadedPlaylists = services.loadPlaylists()
    importedTracks.value = tracks.tracksWithPlaylistArtwork(loadedPlaylists)
    playlists.value = loadedPlaylists
    // Matches by id and keeps queue order; a null custom queue stays null.
    customQueue.value = customQueue.value?.mapNotNull { queuedTrack ->
        tracks.firstOrNull { it.id == queuedTrack.id }
    }
    player.value.currentTrack?.let { currentTrack ->
        val refreshedCurrent = tracks.firstOrNull { it.id == currentTrack.id }
        // When the current track is gone, only volume and auto loudness carry over into the fresh
        // PlayerState.
        player.value = refreshedCurrent?.let { player.value.copy(currentTrack = it) } ?: run {
            services.setPlaying(false)
            PlayerState(
                volume = player.value.volume,
                autoLoudnessEnabled = player.value.autoLoudnessEnabled,
            )
        }
    }
    services.musicAssistant?.updateLibrarySnapshot(importedTracks.value, playlists.value)
}
