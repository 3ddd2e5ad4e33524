/*
 * Shows a one-line status saying whether the current recommendation batch will be replaced, and
 * when. It reads the assistant state, polls the clock and network permission, loads listening
 * stats, and picks the first status reason that applies. A note about background scheduling is
 * then appended.
 */
package com.velvonor.player.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.velvonor.player.platform.PlaybackServices
import kotlinx.coroutines.delay

@Composable
fun RecommendationScheduleStatus(feature: MusicFeatureController) {
    // With no assistant, the composable returns early and renders nothing.
    val assistantState = feature.assistant?.state?.collectAsState()?.value ?: return
    var now by remember { mutableStateOf(feature.services.currentTimeMillis()) }
    // Null means the network has not been checked yet, and only false blocks.
    var networkAllowed by remember { mutableStateOf<Boolean?>(null) }
    val unmeteredOnly = feature.settings.recommendationsUnmeteredOnly
    // Refresh the clock and the network check every 30 seconds.
    LaunchedEffect(unmeteredOnly) {
        // The loop is keyed on the unmetered setting, so changing that setting restarts it and
        // rechecks at once.
        while (true) {
            now = feature.services.currentTimeMillis()
            networkAllowed =
                feature.services.automaticRecommendationAllowed(feature.settings.recommendationsUnmeteredOnly)
            delay(30_000L)
        }
    }
    // For example, with intervalHours of 6 the batch is due 21,600,000 ms after createdAt.
    val due = assistantState.recommendations.createdAt +
        feature.settings.intervalHours * 3_600_000L
    val listening = rememberListeningStats(feature.services as PlaybackServices)
    val currentTracks = assistantState.recommendations.trackIds
    // True while any recommended track has not been played yet.
    val listeningLockState = remember(currentTracks, now, listening) {
        // Stats that are unloaded or failed make check throw, which yields a failure. A track
        // missing from the stats, or with zero seconds and zero plays, counts as unheard.
        runCatching {
            check(listening.loaded && listening.error == null)
            val allStats = listening.stats
            assistantState.recommendations.trackIds.any { trackId ->
                val stats = allStats.trackStats[trackId]
                stats == null || (stats.totalSeconds <= 0L && stats.playCount <= 0)
            }
        }
    }
    // The first matching branch wins, so loading, failure, network and task states hide the
    // unheard-track and due checks.
    val statusBase = when {
        !listening.loaded && listening.error == null -> "正在读取听歌记录"
        listeningLockState.isFailure -> "听歌记录暂不可用，暂时保留本批推荐"
        networkAllowed == false -> "等待符合设置的网络"
        assistantState.task.running -> "音乐任务处理中，完成后再检查"
        assistantState.recommendations.createdAt > 0L &&
            assistantState.recommendations.trackIds.isNotEmpty() &&
            listeningLockState.getOrDefault(true) -> "本批推荐尚有歌曲未听过，保留不换"
        // A createdAt of 0 means no batch exists yet, which is treated as already due.
        assistantState.recommendations.createdAt == 0L || now >= due -> "已到期，条件满足时检查"
        else -> "预计下次到期：${feature.services.formatDateTime(due)}"
    }
    val backgroundText = if (feature.settings.backgroundRecommendations) {
        "后台受系统调度影响，可能延迟。"
    } else {
        "下次打开应用时检查。"
    }
    Text("$statusBase；$backgroundText", style = MaterialTheme.typography.bodySmall)
}
