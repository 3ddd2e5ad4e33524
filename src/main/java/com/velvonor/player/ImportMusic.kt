/*
 * Exposes a suspend entry point for music import that hands every argument unchanged to
 * runMusicImport and returns its result.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices

/**
 * Named arguments keep the forwarding independent of parameter order, so convertToMp3 can come
 * first here and last in the call. The MutableState objects are passed as-is, so whatever
 * runMusicImport writes to them is what observers of those states see.
 */
internal suspend fun importMusic(
    convertToMp3: Boolean,
    musicImport: LibraryImportUseCase,
    operationInProgress: MutableState<Boolean>,
    syncInProgress: MutableState<SyncAction?>,
    playlists: MutableState<List<Playlist>>,
    importedTracks: MutableState<List<Track>>,
    persistence: PersistenceQueue,
    services: PlatformServices,
    previewMode: MutableState<Boolean>,
    destination: MutableState<LibraryDestination>,
    importMessage: MutableState<String?>
) = runMusicImport(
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
    convertToMp3 = convertToMp3
)
