/*
 * Moves the playback queue forward each time the platform reports that playback ended.
 */
package com.velvonor.player

import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.platform.PlatformServices

internal class PlaybackEndedQueueAdvancer(
    private val services: PlatformServices,
    private val queueSession: PlaybackSession
) {
    suspend operator fun invoke() {
        // The emitted value is ignored; only the arrival of the event matters.
        services.playbackEnded.collect {
            queueSession.moveInQueue(1, true)
        }
    }
}
