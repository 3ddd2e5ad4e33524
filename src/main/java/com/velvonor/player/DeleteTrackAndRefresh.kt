/*
 * Deletes a track through the platform and, on success, removes it from the custom queue and every
 * playlist, reloads the library and queues the playlists for saving. A current track is stopped
 * before deletion, failures become a message, and the busy flag is cleared on every path;
 * withTracks keeps a playlist's subtitle counts in step with its tracks.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork

internal suspend fun deleteTrackAndRefresh(
    track: Track,
    services: PlatformServices,
    playerState: MutableState<PlayerState>,
    importMessage: MutableState<String?>,
    customQueue: MutableState<List<Track>?>,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>,
    persistence: PersistenceQueue,
    operationInProgress: MutableState<Boolean>,
) {
    try {
        // Only shuffle and repeat survive the reset, so the player state no longer refers to the
        // file being removed.
        if (playerState.value.currentTrack?.id == track.id) {
            services.setPlaying(false)
            playerState.value =
                PlayerState(
                    shuffleEnabled = playerState.value.shuffleEnabled,
                    repeatMode = playerState.value.repeatMode,
                )
        }
        val result = services.deleteLocalTrack(track)
        importMessage.value = result.message
        // A failed delete leaves the queue, playlists and library untouched; the finally block
        // still clears the busy flag.
        if (!result.success) {
            return
        }

        customQueue.value = customQueue.value?.filterNot { it.id == track.id }
        val loadedTracks = services.loadLibrary()
        val updatedPlaylists =
            playlists.value.map { playlist -> playlist.withTracks(playlist.tracks.filterNot { it.id == track.id }) }
        // Artwork is taken from updatedPlaylists, so they must be built before this step.
        importedTracks.value = loadedTracks.tracksWithPlaylistArtwork(updatedPlaylists)
        playlists.value = updatedPlaylists
        persistence.submit { persistPlaylists(services, updatedPlaylists) }
    } catch (error: Throwable) {
        // Falls back to the exception's class name when it has no message.
        importMessage.value = "删除失败：${error.message ?: error::class.simpleName.orEmpty()}"
    } finally {
        operationInProgress.value = false
    }
}

/** The playlist holding these tracks, its subtitle counting them. */
internal fun Playlist.withTracks(updatedTracks: List<Track>): Playlist =
    copy(
        subtitle =
            // Imported "kugou-" playlists report how many tracks matched local files
            if (id.startsWith("kugou-")) {
                // A track counts as matched when its sourceUri is set.
                val matched = updatedTracks.count { it.sourceUri != null }
                "${updatedTracks.size} 首 · 已匹配 $matched 首本地音乐"
            } else {
                "${updatedTracks.size} 首 · 自建歌单"
            },
        tracks = updatedTracks,
    )
