/*
 * Turns changes in player state and the active playlist id into PlaybackSnapshot values and hands
 * them to a PlaybackSnapshotCollector. The snapshots go to the persistence queue and the platform
 * services. Nothing runs where the platform persists its own snapshot.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSnapshot
import kotlinx.coroutines.flow.conflate

internal class PlaybackSnapshotPersister(
    private val services: PlatformServices,
    private val playerState: MutableState<PlayerState>,
    private val snapshotQueueIds: List<String>,
    private val activePlaylistId: MutableState<String?>,
    private val persistence: PersistenceQueue,
) {
    suspend fun run() {
        // The native player stores its own snapshot on this platform.
        if (services.persistsNativePlaybackSnapshot) return
        // snapshotFlow re-runs this block when any state it reads changes, such as progress. It
        // emits null when no track is current, and conflate keeps only the newest value for a slow
        // collector.
        snapshotFlow {
            playerState.value.currentTrack?.let {
                // The queue ids are fixed when the persister is constructed, so later queue edits
                // do not appear here.
                PlaybackSnapshot(it.id, snapshotQueueIds, playerState.value.progress, activePlaylistId.value)
            }
        }.conflate().collect(PlaybackSnapshotCollector(persistence, services))
    }
}
