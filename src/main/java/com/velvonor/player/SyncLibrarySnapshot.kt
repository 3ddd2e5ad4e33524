/*
 * Pushes the current imported tracks and playlists into the music assistant's library snapshot,
 * but not while the initial load runs or when there is no assistant.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

internal suspend fun syncLibrarySnapshot(
    services: PlatformServices,
    initialLoadInProgress: MutableState<Boolean>,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>
) {
    if (!initialLoadInProgress.value) {
        services.musicAssistant?.updateLibrarySnapshot(importedTracks.value, playlists.value)
    }
}
