/*
 * Draws one playlist cell of a lazy grid. invoke looks up the playlist at the given index and lays
 * out a clickable column of artwork, name and track count. The column merges its children's
 * semantics under one description, so accessibility services treat the whole cell as a single
 * button. A click hands that playlist to onOpenPlaylist.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.GalleryArtworkMount
import com.velvonor.player.design.GalleryTokens
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.musicSleevePerspective
import com.velvonor.player.model.Playlist

private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (Playlist) -> Unit
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // index must lie in 0 until items.size, or this lookup throws IndexOutOfBoundsException.
        val playlist = items[index]
        Column(
            modifier = Modifier
                .clickable(role = Role.Button) { onOpenPlaylist(playlist) }
                .semantics(mergeDescendants = true) {
                    // The spoken label joins the playlist name and its track count, so a playlist
                    // with 12 tracks is read as its name followed by 12 songs.
                    contentDescription = "打开歌单 ${playlist.name}，${playlist.tracks.size} 首歌曲"
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GalleryArtworkMount(
                modifier = Modifier.fillMaxWidth().musicSleevePerspective()
            ) {
                // The cover uses the first track that has a non-null artworkPath. With no tracks,
                // or no track with a path, artworkPath is null and only the seed is left to tell
                // playlists apart.
                AlbumArtwork(
                    seed = playlist.artworkSeed,
                    modifier = Modifier.fillMaxSize(),
                    cornerRadius = GalleryTokens.artworkCorner,
                    artworkPath = playlist.tracks.firstNotNullOfOrNull { it.artworkPath }
                )
            }
            // Long names stop at two lines and end in an ellipsis, which keeps the cell height
            // bounded.
            Text(
                text = playlist.name,
                modifier = Modifier.padding(start = 6.dp, top = 2.dp, end = 6.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = ResonanceColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            // An empty playlist shows a count of 0. The bottom padding separates this cell from
            // the next row.
            Text(
                text = "${playlist.tracks.size} 首歌曲",
                modifier = Modifier.padding(start = 6.dp, top = 4.dp, end = 6.dp, bottom = 8.dp),
                color = ResonanceColors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
