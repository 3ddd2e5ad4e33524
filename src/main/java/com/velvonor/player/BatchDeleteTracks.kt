/*
 * Deletes a set of tracks through the platform, then brings the player, queue, playlists and
 * library state into line with what was actually removed. The busy flag stays raised for the whole
 * run and is cleared in the finally block, even on failure. Only a non-empty removed set triggers
 * a library reload and a queued playlist save.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork

internal suspend fun batchDeleteTracks(
  services: PlatformServices,
  candidateTracks: List<Track>,
  operationInProgress: MutableState<Boolean>,
  player: MutableState<PlayerState>,
  importMessage: MutableState<String?>,
  customQueue: MutableState<List<Track>?>,
  playlists: MutableState<List<Playlist>>,
  importedTracks: MutableState<List<Track>>,
  persistence: PersistenceQueue,
) {
  operationInProgress.value = true
  try {
    val currentTrack = player.value.currentTrack
    if (currentTrack != null && candidateTracks.any { it.id == currentTrack.id }) {
      services.setPlaying(false)
      // Resets to a default state that keeps only shuffle and repeat, so a deleted track never
      // stays current.
      player.value = PlayerState(shuffleEnabled = player.value.shuffleEnabled, repeatMode = player.value.repeatMode)
    }
    val report = services.batchDeleteTracks(candidateTracks)
    importMessage.value = report.message
    // Without explicit ids, a successful report means every candidate was removed.
    val removed = report.removedTrackIds.ifEmpty {
      if (report.success) candidateTracks.map(Track::id).toSet() else emptySet()
    }
    // A null queue stays null; otherwise, queue a,b,c with removed {b} becomes a,c.
    customQueue.value = customQueue.value?.filterNot { it.id in removed }
    if (removed.isNotEmpty()) {
      val loaded = services.loadLibrary()
      val remainingPlaylists = playlists.value.map { playlist -> playlist.withTracks(playlist.tracks.filterNot { it.id in removed }) }
      importedTracks.value = loaded.tracksWithPlaylistArtwork(remainingPlaylists)
      playlists.value = remainingPlaylists
      persistence.submit { persistPlaylists(services, remainingPlaylists) }
    }
  } catch (err: Throwable) {
    // Catches errors from deletion, reload or state updates, falling back to the exception's class
    // name when it has no message.
    importMessage.value = "批量删除失败：${err.message ?: err::class.simpleName.orEmpty()}"
  } finally {
    operationInProgress.value = false
  }
}
