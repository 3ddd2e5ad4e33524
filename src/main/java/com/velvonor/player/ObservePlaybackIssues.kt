/*
 * Collects the platform's playback issues through a PlaybackIssueCollector that shares the player
 * state and issue holder passed here, so accepted issues land in that holder; the call suspends
 * throughout collection.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.PlaybackIssue
import com.velvonor.player.playback.PlaybackStateStore

internal suspend fun observePlaybackIssues(
    services: PlatformServices,
    playback: PlaybackStateStore,
    playerState: MutableState<PlayerState>,
    playbackIssue: MutableState<PlaybackIssue?>,
) {
    services.playbackIssues.collect(
        PlaybackIssueCollector(
            services = services,
            playback = playback,
            playerState = playerState,
            playbackIssue = playbackIssue,
        ),
    )
}
