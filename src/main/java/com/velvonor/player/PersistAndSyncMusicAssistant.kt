/*
 * Hands the music assistant the current player state and library destination after a no-op pass
 * through the persistence queue.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices

internal suspend fun persistAndSyncMusicAssistant(
    persistence: PersistenceQueue,
    services: PlatformServices,
    player: MutableState<PlayerState>,
    destination: MutableState<LibraryDestination>
) {
    // Passes an empty job through the persistence queue before syncing.
    persistence.run { }
    // Skipped without error when musicAssistant is null.
    services.musicAssistant?.updateUiContext(player.value, destination.value)
}
