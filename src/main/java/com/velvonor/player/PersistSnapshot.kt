/*
 * Saves one playback snapshot through the platform; PlaybackSnapshotCollector schedules this on
 * the persistence queue.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSnapshot

internal suspend fun persistSnapshot(
    services: PlatformServices,
    snapshot: PlaybackSnapshot,
) {
    services.savePlaybackSnapshot(snapshot)
}
