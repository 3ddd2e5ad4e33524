/*
 * Carries out one assistant action, chosen by its kind string, as a playback, seek, navigation or
 * tutorial change. Bad targets and unknown kinds throw IllegalStateException through error or
 * check, so callers must catch it. Play reloads the library, resolves the listed ids to tracks,
 * and restores a download for the first track if it lacks a source before starting the queue.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.model.AssistantAction
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.durationTextToSeconds
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackStateStore
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.ui.MusicFeatureController
import com.velvonor.player.ui.TutorialController

/**
 * Handles one assistant action according to its kind.
 */
internal suspend fun handleAssistantAction(
    action: AssistantAction,
    tutorial: TutorialController,
    features: MusicFeatureController,
    services: PlatformServices,
    playback: PlaybackStateStore,
    destinationState: MutableState<LibraryDestination>,
    queueSession: PlaybackSession,
    playerState: MutableState<PlayerState>,
) {
    when (action.kind) {
        "play" -> {
            // Reload first so the id lookup sees the latest library.
            features.onReload()
            val requestedIds = action.target.split(',')
            // Ids not found are dropped without error, and the queue keeps the order of the
            // comma-separated target.
            var queue = requestedIds.mapNotNull { id -> features.library.firstOrNull { it.id == id } }
            // Only the first resolved track is checked for a source; if no id resolved, this
            // throws.
            val selected = queue.firstOrNull() ?: error("歌曲已不在曲库中")
            if (selected.sourceUri.isNullOrBlank()) {
                // A missing assistant service fails the same way as a failed restore.
                val restored = services.musicAssistant?.restoreDownload(selected.id) ?: error("无法重新下载")
                features.onReload()
                // Every queue entry with the selected id is swapped for the restored track.
                queue = queue.map { if (it.id == selected.id) restored else it }
            }
            queueSession.startTrack(queue.first(), queue)
        }
        "pause" -> {
            checkNotNull(playerState.value.currentTrack) { "请先选择歌曲" }
            playback.requestPlaying(false)
        }
        "resume" -> {
            checkNotNull(playerState.value.currentTrack) { "请先选择歌曲" }
            playback.requestPlaying(true)
        }
        "next" -> queueSession.moveInQueue(1)
        "previous" -> queueSession.moveInQueue(-1)
        "seek" -> {
            val seconds = action.target.toFloatOrNull() ?: error("播放位置无效")
            val currentTrack = playerState.value.currentTrack
            val totalSeconds = if (currentTrack == null) 0 else durationTextToSeconds(currentTrack.durationText)
            // Guards the division below against a zero or unknown duration.
            check(totalSeconds > 0) { "当前歌曲时长尚不可用" }
            // With target "90" and 180 total seconds, the fraction is 0.5 and positionMs becomes
            // 90000; "-5" clamps to 0.
            val fraction = (seconds / totalSeconds).coerceIn(0f, 1f)
            services.seekTo(fraction)
            playerState.value = playerState.value.copy(
                progress = fraction,
                positionMs = (fraction * totalSeconds * 1000).toLong(),
            )
        }
        "navigate" -> {
            // Matches the enum constant name exactly, so the target must be spelled as declared.
            val destination = LibraryDestination.entries.firstOrNull { it.name == action.target }
                ?: error("页面已不可用")
            destinationState.value = destination
        }
        "suggest_page" -> {
            val destination = LibraryDestination.entries.firstOrNull { it.name == action.target }
                ?: error("页面已不可用")
            destinationState.value = destination
        }
        "suggest_tutorial" -> {
            // An unknown chapter id returns null here and ends in an error.
            val chapter = TutorialCatalog.chapter(action.target) ?: error("教程章节已不可用")
            tutorial.start(chapter)
        }
        else -> error("操作不支持")
    }
}
