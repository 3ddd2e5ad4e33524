/*
 * Asks the music assistant to restore a downloaded track, then restarts playback with it,
 * following the same reload, unmark, clear and start steps as the replacement path. If anything
 * fails, the track is marked unavailable again and the error text is shown as a message. The
 * pending restore is kept for a later try.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.ui.MusicFeatureController
import java.util.concurrent.CancellationException

internal suspend fun restoreDownloadedTrack(
                    services: PlatformServices,
                    track: Track,
                    features: MusicFeatureController,
                    pending: PendingTrackRestore,
                    trackPendingRestore: MutableState<PendingTrackRestore?>,
                    queueSession: PlaybackSession,
                    player: MutableState<PlayerState>
                ) {
    try {
        // A null music assistant makes error() throw, so that case reaches the generic catch like
        // a failed restore.
        val restored = services.musicAssistant?.restoreDownload(track.id)
            ?: error("下载服务不可用")
        features.onReload(); features.unavailableOrigins = features.unavailableOrigins - track.id; trackPendingRestore.value = null
        val restoredQueue = pending.queue?.map { if (it.id == track.id) restored else it }
        queueSession.startTrack(restored, restoredQueue, pending.shuffle)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Exception) {
        // Adding to a set has no effect on an entry that is already there, so a track that is
        // already marked stays in the set only once.
        features.unavailableOrigins = features.unavailableOrigins + track.id
        features.message = "恢复下载未完成：${t.message}"
    }
}
