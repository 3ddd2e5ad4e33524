/*
 * Shows each non-null failure from the tasks' flow in the import message; null emissions leave the
 * message unchanged.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState
import com.velvonor.player.application.ApplicationTasks

internal suspend fun collectTaskFailures(
    tasks: ApplicationTasks,
    importMessage: MutableState<String?>
) {
    tasks.failures.collect { failure ->
        if (failure != null) {
            // Failures without a message show their class name instead.
            val message = failure.message ?: failure::class.simpleName.orEmpty()
            importMessage.value = "后台任务未完成：$message"
        }
    }
}
