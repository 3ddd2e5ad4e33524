/*
 * Draws one card per group of duplicate tracks, with a header taken from the group's first track
 * and one row per version. The row of the version the group prefers to keep gets a check icon and
 * label instead of a checkbox, so only the other versions can be ticked from this card. Ticking a
 * checkbox runs a TrackSelectionToggle, which writes a new id set into the MutableState shared
 * with the caller. DuplicateGroupRow builds the content object and calls its ColumnScope extension
 * inside the Card's column scope.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.DuplicateGroup
import com.velvonor.player.model.Track
import java.util.Locale

/**
 * Holds the group and the shared selection state that the extension invoke reads while composing.
 */
internal class DuplicateTrackCardContent(
    private val group: DuplicateGroup,
    private val selectedTrackIds: MutableState<Set<String>>
) {

    @Composable
    operator fun ColumnScope.invoke() {
    Column(modifier = Modifier.padding(14.dp)) {
        // Shared header
        val first = group.tracks.first()
        Text(
            "${first.title} - ${first.artist}",
            color = ResonanceColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Track rows
        group.tracks.forEach { track ->
            val isRecommendedKeep = track.id == group.preferredKeepTrackId
            // Reading value here ties each row's checked state to the shared set, so these rows
            // recompose when the set is replaced.
            val isChecked = selectedTrackIds.value.contains(track.id)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The preferred version never gets a checkbox, so its id is not added to the
                // selection through this card.
                if (isRecommendedKeep) {
                    Icon(
                        Icons.Default.CheckCircle,
                        "推荐保留",
                        modifier = Modifier.size(20.dp),
                        tint = ResonanceColors.positive
                    )
                } else {
                    Checkbox(
                        checked = isChecked,
                        onCheckedChange = remember(selectedTrackIds, track) { TrackSelectionToggle(track, selectedTrackIds) },
                        colors = CheckboxDefaults.colors(
                            checkedColor = ResonanceColors.primary
                        )
                    )
                }
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives this column the width left after the icon or checkbox, which
                // bounds the single-line URI text so it can ellipsize.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            track.durationText,
                            color = ResonanceColors.textPrimary,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            track.mimeType.substringAfter("/").uppercase(Locale.ROOT),
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(ResonanceColors.divider)
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            color = ResonanceColors.dim,
                            fontSize = 10.sp
                        )
                        if (isRecommendedKeep) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "推荐保留",
                                color = ResonanceColors.positive,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // Null or blank URIs show nothing; otherwise only the last path segment is
                    // shown, e.g. ".../Music/song.mp3" gives "song.mp3".
                    track.sourceUri?.takeIf { it.isNotBlank() }?.let { sourceUri ->
                        Text(
                            sourceUri.substringAfterLast("/"),
                            color = ResonanceColors.dim,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
    }
}

/** One group of versions in a card, the others than the one to keep can be ticked for deletion. */
@Composable
internal fun DuplicateGroupRow(group: DuplicateGroup, selectedTrackIds: MutableState<Set<String>>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight),
    ) {
        // with() supplies the content object as receiver, and the Card's content lambda supplies
        // the ColumnScope that the extension invoke needs.
        with(DuplicateTrackCardContent(group, selectedTrackIds)) { invoke() }
    }
}

/** Adds or removes one track id, replacing the set so Compose sees the change. */
private class TrackSelectionToggle(
    private val track: Track,
    private val selectedTrackIds: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * Called by the Checkbox with its new checked value.
     */
    override fun invoke(checked: Boolean) {
        val ids = selectedTrackIds.getSelectedTrackIds()
        // Adding an id already in the set or removing one that is absent leaves it unchanged, e.g.
        // {a} with b ticked gives {a, b}, then unticked gives {a}.
        selectedTrackIds.setSelectedTrackIds(if (checked) ids + track.id else ids - track.id)
    }
}
