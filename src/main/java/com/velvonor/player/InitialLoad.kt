/*
 * Restores the player's startup state from platform storage into Compose state holders. Stored
 * playback mode, volume and loudness are applied first, and a player observer is launched on the
 * receiver scope. Then the library, playlists, selection and settings are loaded, and saved
 * playback is resumed against the deduplicated playable tracks. A failure in that main load
 * becomes a user message, and the in-progress flag is cleared either way.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.tracksWithPlaylistArtwork
import com.velvonor.player.playback.PlaybackStateStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The observer launched here is a child of the receiver scope, so it keeps running after this
 * function returns, for as long as that scope lives.
 */
internal suspend fun CoroutineScope.loadInitialState(
    services: PlatformServices,
    playback: PlaybackStateStore,
    persistence: PersistenceQueue,
    preferences: ApplicationPreferences,
    player: MutableState<PlayerState>,
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
    selectedPlaylistId: MutableState<String>,
    deepSeekConfig: MutableState<DeepSeekConfig>,
    customLyricsFolder: MutableState<String>,
    customQueue: MutableState<List<Track>?>,
    activePlaylistId: MutableState<String?>,
    importMessage: MutableState<String?>,
    initialLoadInProgress: MutableState<Boolean>,
) {
    // Stored playback settings are optional; on failure the current player state is kept.
    runCatching {
        val persistedMode = services.loadPlaybackMode()
        val persistedVolume = services.loadGlobalVolume()
        val persistedLoudness = services.isAutoLoudnessEnabled()
        player.value = player.value.copy(
            shuffleEnabled = persistedMode.shuffleEnabled,
            repeatMode = persistedMode.repeatMode,
            volume = persistedVolume,
            autoLoudnessEnabled = persistedLoudness,
        )
        // The stored mode is pushed into the platform too, so the engine agrees with the state
        // copied into player above.
        services.setPlaybackMode(persistedMode.shuffleEnabled, persistedMode.repeatMode)
    }
    launch { observePlayer(services, player) }
    try {
        val loadedTracks = services.loadLibrary()
        val loadedPlaylists = rematchCatalogTracks(services.loadPlaylists(), loadedTracks)
        val persistedPlaylistId = services.loadLastSelectedPlaylistId()
        val launchPlaylistId = resolveSelectedPlaylistId(persistedPlaylistId, loadedPlaylists)
        importedTracks.value = loadedTracks.tracksWithPlaylistArtwork(loadedPlaylists)
        playlists.value = loadedPlaylists
        selectedPlaylistId.value = launchPlaylistId
        deepSeekConfig.value = services.loadDeepSeekConfig()
        customLyricsFolder.value = services.loadCustomLyricsFolder().orEmpty()
        // Library tracks come before playlist tracks, so distinctBy keeps the library copy; e.g.
        // id "a" in both yields the library "a", with its playlist artwork.
        val playableTracks = importedTracks.value + loadedPlaylists.flatMap { it.tracks }
        playableTracks.distinctBy { it.id }.let { tracks ->
            val savedPlayback = services.resumePlayback(tracks)
            if (savedPlayback != null) {
                val snapshot = savedPlayback.snapshot
                val tracksById = tracks.associateBy { it.id }
                // Stale or unplayable queue entries are dropped; e.g. ids [a, x, b], with x
                // unknown and b lacking sourceUri, give [a].
                val restoredQueue = snapshot.queueIds.mapNotNull { tracksById[it] }
                    .filter { it.sourceUri != null }
                val restoredTrack = tracksById[snapshot.trackId]
                // If the saved current track is missing or unplayable, nothing is restored and the
                // freshly loaded selection stands.
                if (restoredTrack != null && restoredTrack.sourceUri != null) {
                    // A current track already in the queue keeps its place; otherwise it is
                    // appended, e.g. queue [a, b] with track c gives [a, b, c].
                    val restoredTracks = (restoredQueue + restoredTrack).distinctBy { it.id }
                    customQueue.value = restoredTracks
                    selectedPlaylistId.value = resolveSelectedPlaylistId(
                        snapshot.playlistId,
                        loadedPlaylists,
                    )
                    // Unlike the selection, this keeps the snapshot's raw id, even when it matches
                    // no loaded playlist.
                    activePlaylistId.value = snapshot.playlistId
                    val shouldPlay = savedPlayback.isPlaying
                    playback.activate(
                        track = restoredTrack,
                        playlistId = selectedPlaylistId.value,
                        autoPlay = !savedPlayback.attached,
                    ) {
                        // This restore reads shuffle and repeat from player, which is why the
                        // stored mode is applied before anything else.
                        if (!savedPlayback.attached) {
                            services.restorePausedPlayback(
                                restoredTrack,
                                restoredTracks,
                                snapshot.progress,
                                player.value.shuffleEnabled,
                                player.value.repeatMode,
                            )
                        }
                        player.value = player.value.copy(
                            isPlaying = shouldPlay,
                            progress = snapshot.progress,
                        )
                    }
                }
            }
        }
        // The effect preset is applied whether or not playback was resumed.
        val initialEffectPreset = services.loadAudioEffectPreset()
        playback.setAudioEffectPreset(initialEffectPreset)
        player.value = player.value.copy(audioEffectPreset = initialEffectPreset)
        persistence.submit { persistPlaylists(services, loadedPlaylists) }
        // Records the final selection, which may come from the resumed snapshot rather than the
        // stored id.
        preferences.selectedPlaylist(selectedPlaylistId.value)
    } catch (error: Throwable) {
        // When the error has no message, its class's simple name is shown instead.
        importMessage.value = "音乐库加载失败：${error.message ?: error::class.simpleName.orEmpty()}"
    } finally {
        // Runs on success and failure alike.
        initialLoadInProgress.value = false
    }
}
