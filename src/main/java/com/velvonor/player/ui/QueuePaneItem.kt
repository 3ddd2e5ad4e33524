/*
 * Renders one row of a lazy queue list with artwork, title, artist and per-row actions. The row
 * compares its track id with currentTrackId to choose a highlighted or plain look, and animates
 * its background and border between the two. A tap anywhere on the row reports the track through
 * onTrackSelected. The play-next, remove and reorder callbacks are optional, and each adds its
 * buttons only when non-null. The reorder buttons use index against queue's size, so index is
 * expected to be this item's position in queue.
 */
package com.velvonor.player.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.Track

@Composable
internal fun LazyItemScope.QueuePaneItem(
    item: Track,
    index: Int,
    currentTrackId: String?,
    onTrackSelected: (Track) -> Unit,
    onPlayNext: ((Track) -> Unit)?,
    onRemoveFromQueue: ((Track) -> Unit)?,
    onMoveInQueueOrder: ((Int, Int) -> Unit)?,
    queue: List<Track>,
) {
    // Only the row whose id equals currentTrackId gets the highlighted colours, the semibold title
    // and the playing indicator.
    val current = item.id == currentTrackId
    // The source is remembered so the same one survives recompositions; it is paired with
    // indication = null below, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Both colour animations use the same tween length from motionDuration(160), so the background
    // and border change together, and both fade to Transparent when the row stops being current.
    val itemBg by animateColorAsState(
        targetValue = if (current) ResonanceColors.primarySoft else Color.Transparent,
        animationSpec = tween(durationMillis = motionDuration(160)),
        label = "queueItemBg",
    )
    val itemBorder by animateColorAsState(
        targetValue = if (current) ResonanceColors.glassBorderGlow.copy(alpha = 0.45f) else Color.Transparent,
        animationSpec = tween(durationMillis = motionDuration(160)),
        label = "queueItemBorder",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(itemBg)
            .border(1.dp, itemBorder, RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = null) {
                onTrackSelected(item)
            }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AlbumArtwork(item.artworkSeed, Modifier.size(40.dp), 8.dp, item.artworkPath, item.sourceUri)
        Spacer(Modifier.width(10.dp))
        // With weight(1f) the text column takes only the width left over, so the trailing buttons
        // keep their size and long titles are cut to one ellipsized line.
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleSmall,
                color = if (current) ResonanceColors.primary else ResonanceColors.textPrimary,
                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // An empty or whitespace-only artist is replaced by a fixed fallback label.
            Text(
                item.artist.ifBlank { "未知艺术家" },
                style = MaterialTheme.typography.bodySmall,
                color = ResonanceColors.dim,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The current row shows the indicator instead of the play-next and remove buttons, so the
        // playing track cannot be queued next or removed from this row.
        if (current) {
            NowPlayingIndicator(true)
            Spacer(Modifier.width(6.dp))
        } else {
            if (onPlayNext != null) {
                IconButton({ onPlayNext(item) }, modifier = Modifier.size(28.dp)) { PlayNextIcon() }
            }
            if (onRemoveFromQueue != null) {
                IconButton({ onRemoveFromQueue(item) }, modifier = Modifier.size(28.dp)) { RemoveFromQueueIcon() }
            }
        }
        // The reorder column is left out of a queue with one item, since no move is possible
        // there.
        if (onMoveInQueueOrder != null && queue.size > 1) {
            Column {
                // For example, with three tracks, index 0 shows only down (0 to 1), index 2 only
                // up (2 to 1), and index 1 shows both; the callback receives the from and to
                // positions.
                if (index > 0) {
                    IconButton({ onMoveInQueueOrder(index, index - 1) }, modifier = Modifier.size(18.dp)) { MoveUpIcon() }
                }
                if (index < queue.lastIndex) {
                    IconButton({ onMoveInQueueOrder(index, index + 1) }, modifier = Modifier.size(18.dp)) { MoveDownIcon() }
                }
            }
        }
    }
    // This spacer sits outside the Row, so each list item ends with a 2.dp gap below its row.
    Spacer(Modifier.height(2.dp))
}
