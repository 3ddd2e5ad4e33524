package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import kotlinx.coroutines.CancellationException

/**
 * Fills covers, lyrics, artist and album of the given tracks one at a time, showing each step in
 * the message line, then puts the changed tracks into the library and reports the counts.
 */
internal suspend fun startBatchEnrich(
    services: PlatformServices,
    tracks: List<Track>,
    importedTracks: MutableState<List<Track>>,
    operationInProgress: MutableState<Boolean>,
    importMessage: MutableState<String?>,
) {
    if (operationInProgress.value || tracks.isEmpty()) return
    operationInProgress.value = true
    try {
        val report = services.batchEnrichTracks(BatchEnrichOptions(), tracks) { progress ->
            importMessage.value = "智能补全 ${progress.current}/${progress.total} · ${progress.currentTrack.title}：${progress.statusText}"
        }
        val updated = report.updatedTracks.associateBy { it.id }
        importedTracks.value = importedTracks.value.map { updated[it.id] ?: it }
        importMessage.value = report.message
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        importMessage.value = "智能补全未完成：${error.message ?: error::class.simpleName.orEmpty()}"
    } finally {
        operationInProgress.value = false
    }
}
