/*
 * Renders one assistant action from the captured list as a tonal button in a lazy list row, chosen
 * by the row index.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.velvonor.player.model.AssistantAction
import com.velvonor.player.platform.MusicAssistantServices

internal class AssistantActionItem(
    private val items: List<AssistantAction>,
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val stateDelegate: State<AssistantUiState>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun LazyItemScope.invoke(index: Int) {
        val action = items[index]
        // The click handler is remembered per feature, action and assistant, and the button stays
        // disabled while the shared state reports a running task.
        FilledTonalButton(
            onClick = remember(feature, action, assistant) { assistantActionClick(feature, action, assistant) },
            enabled = !assistantScreenState(stateDelegate).task.running,
        ) { AssistantActionLabel(action) }
    }
}
