/*
 * Accepts a platform playback issue only if the platform reports it as current, stores accepted
 * issues in the shared issue holder, and marks playback as failed for those that interrupt
 * playback.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.PlaybackIssue
import com.velvonor.player.playback.PlaybackStateStore
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackIssueCollector(
    private val services: PlatformServices,
    private val playback: PlaybackStateStore,
    private val playerState: MutableState<PlayerState>,
    private val playbackIssue: MutableState<PlaybackIssue?>,
) : FlowCollector<PlaybackIssue> {
    override suspend fun emit(value: PlaybackIssue) {
        if (!services.isCurrentPlaybackIssue(value)) return
        // An interrupting issue for a track other than the current one is ignored.
        if (value.interruptsPlayback && value.trackId != null && value.trackId != playerState.value.currentTrack?.id) return
        // At this point an interrupting issue has no trackId or matches the current track;
        // non-interrupting issues are stored whatever their track and replace any earlier issue.
        playbackIssue.value = value
        if (value.interruptsPlayback) {
            playback.playbackFailed()
        }
    }
}
