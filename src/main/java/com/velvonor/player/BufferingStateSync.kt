/*
 * Forwards each buffering flag emitted by the platform services into the playback state store.
 */
package com.velvonor.player

import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore

internal class BufferingStateSync(
    private val services: PlatformServices,
    private val playback: PlaybackStateStore
) {
    /**
     * Suspends until the flow completes or the calling coroutine is cancelled.
     */
    suspend operator fun invoke() {
        services.isBufferingChanges.collect { isBuffering ->
            playback.setBuffering(isBuffering)
        }
    }
}
