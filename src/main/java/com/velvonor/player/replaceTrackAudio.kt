/*
 * Replaces a track with audio the platform picks, then restarts playback from the pending restore.
 * The replacement is saved first. The feature controller then reloads and drops the track from its
 * unavailable set, and the pending restore is cleared. Last, the session starts the replacement
 * using the pending shuffle flag.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController

internal suspend fun replaceTrackAudio(
                    services: PlatformServices,
                    track: Track,
                    features: MusicFeatureController,
                    pending: PendingTrackRestore,
                    trackPendingRestore: MutableState<PendingTrackRestore?>,
                    queueSession: PlaybackSession,
                    player: MutableState<PlayerState>
                ) {
    // A null choice returns early and leaves the pending restore and the unavailable mark as they
    // were.
    val replacement = services.chooseReplacementAudio(track) ?: return
    services.saveReplacementAudio(replacement)
    features.onReload(); features.unavailableOrigins = features.unavailableOrigins - track.id; trackPendingRestore.value = null
    // Every queue entry with the track's id becomes the replacement, so [a, b, a] for track a
    // gives [r, b, r]. A null pending queue stays null.
    val replacedQueue = pending.queue?.map { if (it.id == track.id) replacement else it }
    queueSession.startTrack(replacement, replacedQueue, pending.shuffle)
}
