/*
 * Renders one card in a lazy grid for a named group of tracks, which is either an artist or an
 * album depending on the artist flag. The grid passes an index, and the card reads that entry's
 * name and track list. Its artwork, name and count line come from those tracks. A tap passes the
 * group name to onOpen. Accessibility merges the card's children into one button with a single
 * spoken description.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track

/**
 * Each entry in items pairs a group name with its tracks. The artist flag switches the artwork
 * shape and aspect ratio, the subtitle and the spoken label.
 */
class CollectionGridItem(
    private val items: List<Pair<String, List<Track>>>,
    private val onOpen: (String) -> Unit,
    private val artist: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must equal items.size.
        val (name, songs) = items[index]
        // first() throws on an empty list, so every group needs at least one track; the artwork
        // seed and album subtitle come from it.
        val first = songs.first()
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable(role = Role.Button) { onOpen(name) }
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants the card is read as one node. For example, an album
                    // with 3 songs announces its name with a count of 3.
                    collectionContentDescription(artist, name, songs)
                },
        ) {
            // Artist cards are square and clipped to a circle, while album cards are 1.1 times as
            // wide as tall. The seed comes from the first track, but the path is the first
            // non-null one found in any track.
            AlbumArtwork(
                seed = first.artworkSeed,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (artist) 1f else 1.1f)
                    .then(if (artist) Modifier.clip(CircleShape) else Modifier),
                cornerRadius = 14.dp,
                artworkPath = songs.firstNotNullOfOrNull { it.artworkPath },
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = name,
                color = ResonanceColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // For an album of 5 tracks whose first track has a blank artist, this shows the
            // fallback label followed by "· 5 首".
            Text(
                text = if (artist) "${songs.size} 首歌曲"
                else "${first.artist.ifBlank { "未知艺术家" }} · ${songs.size} 首",
                color = ResonanceColors.muted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Reads the card as "歌手 name，n 首" or "专辑 name，n 首". */
private fun SemanticsPropertyReceiver.collectionContentDescription(artist: Boolean, name: String, songs: List<Track>) {
    contentDescription = "${if (artist) "歌手" else "专辑"} $name，${songs.size} 首"
}
