/*
 * Gives composables a listening-stats snapshot, using a live repository's state when one exists
 * and otherwise polling stats off the main thread.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import com.velvonor.player.model.ListeningStatsSnapshot
import com.velvonor.player.platform.PlaybackServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
internal fun rememberListeningStats(services: PlaybackServices?): ListeningStatsSnapshot {
    val repository = services?.listeningStats
    // With a repository, callers recompose from its collected state and no polling starts.
    if (repository != null) return repository.collectAsState().value
    // Without a live stats flow, poll the full stats once per second.
    return produceState(ListeningStatsSnapshot(), services) {
        // Ends when the producer is cancelled, including a restart after services changes; with
        // null services the empty initial snapshot stays.
        while (isActive && services != null) {
            value = withContext(Dispatchers.IO) {
                try {
                    ListeningStatsSnapshot(services.getAllListeningStats(), loaded = true)
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (_: Exception) {
                    ListeningStatsSnapshot(
                        error = "听歌记录暂不可用，原有记录已保留"
                    )
                }
            }
            // Waits one second between polls.
            delay(1_000)
        }
    }.value
}
