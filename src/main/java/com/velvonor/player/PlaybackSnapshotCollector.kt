/*
 * Submits each non-null playback snapshot to the persistence queue under one fixed key, then
 * pauses before accepting the next emission.
 */
package com.velvonor.player

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackSnapshotCollector(
    private val persistence: PersistenceQueue,
    private val services: PlatformServices,
) : FlowCollector<PlaybackSnapshot?> {
    override suspend fun emit(value: PlaybackSnapshot?) {
        // A null snapshot saves nothing but still waits the full 2000 ms below.
        if (value != null) {
            persistence.submitLatest("playback.snapshot") {
                persistSnapshot(services, value)
            }
        }
        // Throttle how often snapshots are submitted.
        delay(2000L)
    }
}
