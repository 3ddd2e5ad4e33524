/*
 * Reloads the library only when a feature task exists, is idle and no initial load is running, and
 * turns other failures into a user message.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.ui.MusicFeatureController
import java.util.concurrent.CancellationException

suspend fun reloadLibraryIfIdle(
    featureTaskState: MusicAssistantState?,
    features: MusicFeatureController,
    initialLoadInProgress: MutableState<Boolean>,
) {
    val task = featureTaskState?.task
    if (task == null || task.running || initialLoadInProgress.value) return
    try {
        features.onReload()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a failure message.
        throw e
    } catch (e: Exception) {
        features.message = "曲库刷新失败：${e.message}"
    }
}
