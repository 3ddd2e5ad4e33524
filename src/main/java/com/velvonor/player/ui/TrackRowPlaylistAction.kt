/*
 * Saves one track to a playlist with the given name, then reloads; without an assistant, only the
 * reload runs.
 */
package com.velvonor.player.ui

import com.velvonor.player.model.Track

internal suspend fun MusicFeatureController.saveTrackToPlaylist(track: Track, name: String) {
    assistant?.saveToPlaylist(listOf(track.id), newName = name)
    onReload()
}
