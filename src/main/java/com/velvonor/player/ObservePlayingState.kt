/*
 * Suspends while forwarding each playing-state change from the platform to the playback store.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun observePlayingState(services: PlatformServices, playback: PlaybackStateStore) {
    services.isPlayingChanges.collect(PlayingStateCollector(playback))
}
