/*
 * Renders one recommendation history row in a lazy list by resolving the item at the given index
 * to a track and drawing its editor on a medium-shaped surface. The track is the first library
 * entry whose title and artist match the item, ignoring case. If nothing matches, a placeholder
 * track is built from the item's own title, artist and album. Feedback for that track comes from
 * the assistant services. It is passed to RecommendationHistoryEditor with the state holders that
 * this class only forwards.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.RecommendationHistoryItem
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

internal class RecommendationHistoryRowContent(
    private val items: List<RecommendationHistoryItem>,
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val stateDelegate: State<MusicAssistantState>,
    private val editingDelegate: MutableState<Track?>,
    private val commentDelegate: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only the first matching library track is used, so later duplicates with the same title
        // and artist are never picked.
        val item = items[index]
        // Use the matching library track, or a placeholder when the item is not in the library.
        val track = feature.library.firstOrNull { candidate ->
            candidate.title.equals(item.title, ignoreCase = true) &&
                candidate.artist.equals(item.artist, ignoreCase = true)
        } ?: Track("history", item.title, item.artist, item.album, "0:00", 0)
        val feedback = assistant.feedbackFor(track)

        Surface(shape = MaterialTheme.shapes.medium, color = ResonanceColors.glassLight) {
            RecommendationHistoryEditor(
                song = item,
                feature = feature,
                feedback = feedback,
                assistant = assistant,
                track = track,
                state = stateDelegate,
                editing = editingDelegate,
                comment = commentDelegate,
            )
        }
    }
}
