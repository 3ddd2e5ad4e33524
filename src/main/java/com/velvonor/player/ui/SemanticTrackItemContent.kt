/*
 * Adds one lazy-list item for each semantic search match. Each item is a full-width rounded card
 * on a light glass background, and clicking it passes that match to the caller. The card body
 * stacks the title, an artist and album line, and an optional reason.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.SemanticTrackMatch

/**
 * Shows each semantic search match as a clickable card that reports the chosen track.
 */
internal fun LazyListScope.semanticTrackItemContent(
    items: List<SemanticTrackMatch>,
    onTrackSelected: (SemanticTrackMatch) -> Unit
) {
    items(items) { match ->
        val onClick = remember(match, onTrackSelected) { { onTrackSelected(match) } }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = ResonanceColors.glassLight
            )
        ) { SemanticTrackCardBody(match) }
    }
}

/** Title, artist and album of a match, and why it matched (the words hit, the estimated BPM). */
@Composable
private fun SemanticTrackCardBody(match: SemanticTrackMatch) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        // The title is capped at one line and ends with an ellipsis when it is too long.
        Text(match.title, color = ResonanceColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            listOf(match.artist, match.album).filter(String::isNotBlank).joinToString(" · "),
            color = ResonanceColors.muted,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The reason line appears only when it is non-blank, so cards without one are a line
        // shorter.
        if (match.reason.isNotBlank()) Text(match.reason, color = ResonanceColors.primary, fontSize = 11.sp)
    }
}
