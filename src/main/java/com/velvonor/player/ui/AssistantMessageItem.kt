/*
 * Renders one chat message as a lazy list row. User messages align to the end in a tinted bubble,
 * and assistant replies align to the start on a transparent surface. Assistant text is resolved
 * against the id-to-track map to pull out tracks, which appear as a queue attachment under the
 * bubble. Each reply ends with a label naming its model.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AssistantMessage
import com.velvonor.player.model.AssistantMusicContent
import com.velvonor.player.model.Track
import com.velvonor.player.model.resolveAssistantMusic

internal class AssistantMessageItem(
    private val items: List<IndexedValue<AssistantMessage>>,
    private val byId: Map<String, Track>,
    private val researchSteps: List<AssistantResearchStep>,
    private val feature: MusicFeatureController,
    private val activeModelName: String,
    private val stateDelegate: State<AssistantUiState>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    fun LazyItemScope.invoke(index: Int) {
        // Only the message is used, and the index held in the IndexedValue is discarded.
        val (_, message) = items[index]
        val user = message.role == "user"
        // Resolution is remembered per content, track map and role. User text is wrapped with no
        // tracks, so user rows never show an attachment.
        val music = remember(message.content, byId, user) {
            if (user) {
                AssistantMusicContent(message.content, emptyList())
            } else {
                resolveAssistantMusic(message.content, byId)
            }
        }
        Column(Modifier.fillMaxWidth(), Arrangement.Top, if (user) Alignment.End else Alignment.Start) {
            // Research steps are shown only above the latest assistant reply
            if (!user && message === assistantScreenState(stateDelegate).messages.lastOrNull() && researchSteps.isNotEmpty()) {
                AssistantResearchSteps(researchSteps, assistantScreenState(stateDelegate).task.running)
            }
            Surface(shape = MaterialTheme.shapes.medium, color = if (user) MaterialTheme.colorScheme.primaryContainer else Color.Transparent) {
                AssistantBubbleContent(user, music)
            }
            if (music.tracks.isNotEmpty()) {
                val tracks = music.tracks
                val onAppend = remember(feature, music) { appendTracksAction(feature, music) }
                AssistantMusicAttachment(tracks, onAppend, feature.onAppendQueue)
            }
            if (!user) {
                // Uses the message's own model name when it is non-blank, else the active one, so
                // a null or blank model such as "  " falls back.
                Text("\u56de\u590d\u81ea ${message.model?.takeIf { it.isNotBlank() } ?: activeModelName}", Modifier.padding(top = 6.dp), color = ResonanceColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
