/*
 * Shows one tag-cleaning suggestion as a card with a checkbox, the cleaned title, artist and
 * album, and the original title. TagCleaningRow looks up whether the draft's originalTrackId is
 * marked true in the shared selection state, builds a TagCleaningCardContent from that flag, the
 * map and the draft, and calls its Content inside the Card. Ticking the checkbox runs
 * CleanTagSelectionListener, which writes a new map with that id set to the new value back through
 * the same state, so the row can show the updated flag.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import com.velvonor.player.model.CleanTagDraft

private class TagCleaningCardContent(
    private val checked: Boolean,
    private val selectionMap: MutableState<Map<String, Boolean>>,
    private val draft: CleanTagDraft,
) {
    /**
     * Content has a ColumnScope receiver, so TagCleaningRow calls it through with(...) inside the
     * Card's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = remember(selectionMap, draft) {
                    CleanTagSelectionListener(draft, selectionMap)
                },
                colors = CheckboxDefaults.colors(ResonanceColors.primary),
            )
            Spacer(Modifier.width(8.dp))
            // The weight lets the text column fill the width left after the checkbox and the 8dp
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = draft.cleanTitle,
                        color = ResonanceColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The reason is drawn as a small pill: clipped to rounded corners first so the
                    // tinted background follows the shape, then padded inside it.
                    Text(
                        text = draft.reason,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(ResonanceColors.primary.copy(alpha = 0.15f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = ResonanceColors.primary,
                        fontSize = 10.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "歌手：${draft.cleanArtist} · 专辑：${draft.cleanAlbum}",
                    color = ResonanceColors.muted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                // Kept to one line with an ellipsis so a long original title cannot make the card
                // taller.
                Text(
                    text = "原标题：${draft.originalTitle} (${draft.originalArtist})",
                    color = ResonanceColors.dim,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/** One tag-cleaning suggestion in a card; checked follows the draft's entry in selectionMap. */
@Composable
internal fun TagCleaningRow(draft: CleanTagDraft, selectionMap: MutableState<Map<String, Boolean>>) {
    // The comparison with true treats a missing id, whose lookup gives null, the same as false.
    val checked = selectionMap.getTagSelection()[draft.originalTrackId] == true
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight),
    ) {
        with(TagCleaningCardContent(checked, selectionMap, draft)) { Content() }
    }
}

/** Marks or unmarks one draft, replacing the map so Compose sees the change. */
private class CleanTagSelectionListener(
    private val draft: CleanTagDraft,
    private val selectionMap: MutableState<Map<String, Boolean>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Adding a pair overwrites only this draft's id and keeps every other entry; unchecking
        // stores false rather than removing the key, so {a=true} becomes {a=false}.
        selectionMap.setTagSelection(selectionMap.getTagSelection() + (draft.originalTrackId to checked))
    }
}
