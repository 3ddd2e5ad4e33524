/*
 * Renders a rounded card that lists the given tracks, one tappable row each, followed by a button
 * that hands the whole list to the caller. Playback and queueing are not done here: tapping a row
 * or its play icon calls onPlay with that row's track, and the button calls onAppend.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Track

@Composable
fun AssistantMusicAttachment(
    tracks: List<Track>,
    onPlay: (Track) -> Unit,
    onAppend: (List<Track>) -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        color = ResonanceColors.glassLight,
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            // Thin dividers go between rows only, so a single track has no divider at all.
            tracks.forEachIndexed { index, track ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = { onPlay(track) },
                            role = Role.Button,
                            onClickLabel = "播放 ${track.title}",
                        )
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The artwork receives the track's seed, stored path and source URI, so the
                    // thumbnail can be drawn even when no stored image path exists.
                    AlbumArtwork(
                        seed = track.artworkSeed,
                        artworkPath = track.artworkPath,
                        sourceUri = track.sourceUri,
                        modifier = Modifier.size(42.dp),
                        cornerRadius = 10.dp
                    )
                    // weight(1f) gives the text column all width left after the fixed 42dp artwork
                    // and the icon button, so long titles ellipsize instead of pushing the button
                    // off the row.
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(
                            track.title,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            track.artist,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                            color = ResonanceColors.muted
                        )
                    }
                    // The icon button repeats the row's click action, and its content description
                    // names the track, like the row's click label.
                    IconButton(onClick = { onPlay(track) }) {
                        Icon(Icons.Default.PlayArrow, contentDescription = "播放 ${track.title}")
                    }
                }
                // For three tracks lastIndex is 2, so dividers follow indexes 0 and 1 only.
                if (index != tracks.lastIndex) HorizontalDivider(color = ResonanceColors.divider.copy(alpha = 0.35f))
            }
            // The button is enabled when at least one track has a non-blank source URI. An empty
            // list gives false from any, which disables it. When enabled, it passes the full list
            // without filtering.
            TextButton(
                onClick = { onAppend(tracks) },
                enabled = tracks.any { !it.sourceUri.isNullOrBlank() }
            ) {
                Text("全部追加到播放队列")
            }
        }
    }
}
