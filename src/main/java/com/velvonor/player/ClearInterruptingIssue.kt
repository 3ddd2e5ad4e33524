package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.PlaybackIssue

/**
 * Leaves a non-interrupting issue in place; only interrupting ones are cleared here.
 */
internal suspend fun clearInterruptingIssue(
    playbackIssue: MutableState<PlaybackIssue?>,
    services: PlatformServices,
    playerState: MutableState<PlayerState>,
) {
    val issue = playbackIssue.value ?: return
    if (!issue.interruptsPlayback) return
    // Drop a stale interrupting issue once it no longer belongs to the current playback or track.
    if (!services.isCurrentPlaybackIssue(issue) || (issue.trackId != null && issue.trackId != playerState.value.currentTrack?.id)) {
        playbackIssue.value = null
    }
}
