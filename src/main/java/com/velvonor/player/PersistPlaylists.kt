/*
 * Hands the loaded playlists to the platform services so they are saved.
 */
package com.velvonor.player

import com.velvonor.player.model.Playlist
import com.velvonor.player.platform.PlatformServices

suspend fun persistPlaylists(
    services: PlatformServices,
    loadedPlaylists: List<Playlist>,
) {
    services.savePlaylists(loadedPlaylists)
}
