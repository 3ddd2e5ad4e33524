/*
 * Renders the library's playlist tab as a lazy grid whose column count follows the available
 * width. Full-width rows come first: a favorites card, an optional daily recommendations card, and
 * a heading with a create button. An empty-state placeholder appears when there are no playlists,
 * and one card follows for each regular playlist. Feature settings and tutorial state come from
 * composition locals. Either may be null, in which case recommendations count as disabled and the
 * navigation and tutorial calls are skipped.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.musicDock
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialTarget

/**
 * Opening, creating and favorites actions go to the caller's callbacks, while daily-card and
 * import navigation go through the feature local. The caller's contentPadding and grid state are
 * handed to the grid, so scroll position lives wherever the state was remembered.
 */
@Composable
fun PlaylistListTab(playlists: List<Playlist>, onOpenPlaylist: (Playlist) -> Unit, onCreatePlaylist: () -> Unit, favoriteCount: Int = 0, onOpenFavorites: () -> Unit = {}, contentPadding: PaddingValues, state: LazyGridState = rememberLazyGridState()) {
    val features = LocalMusicFeatures.current
    val tutorial = LocalTutorial.current
    val settings = features?.settings
    // Missing features or settings read as false, which turns the daily card into a link to
    // settings instead of recommendations.
    val recommendationsEnabled = settings?.recommendationsEnabled ?: false
    // The daily recommendations playlist is shown as its own pinned card, not in the grid.
    val daily = playlists.firstOrNull { it.id == "resonance-daily-recommendations" }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The breakpoints are exclusive upper bounds. For example, 599dp gives 2 columns, while
        // both 600dp and 700dp give 3, and 900dp or wider gives 4.
        val columns = if (maxWidth < 600.dp) 2 else if (maxWidth < 900.dp) 3 else 4
        LazyVerticalGrid(GridCells.Fixed(columns), Modifier.fillMaxSize(), state, contentPadding, verticalArrangement = Arrangement.spacedBy(22.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Spanning maxLineSpan makes this row take the full width whatever the column count.
            // Its fixed key keeps it stable as playlists change.
            item(span = { GridItemSpan(maxLineSpan) }, key = "pinned-favorites", contentType = "featured") {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ResonanceColors.glassLight).clickable(role= Role.Button,onClick=onOpenFavorites).heightIn(min=80.dp).padding(18.dp), verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(14.dp)) {
                    Icon(Icons.Default.FavoriteBorder, null, tint=ResonanceColors.primary); Column(Modifier.weight(1f),verticalArrangement= Arrangement.spacedBy(4.dp)){Text("我喜欢的音乐",style=MaterialTheme.typography.titleMedium); Text("$favoriteCount 首", color=ResonanceColors.muted, style=MaterialTheme.typography.bodySmall)}; Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight,null,tint=ResonanceColors.muted)
                }
            }
            // The card still shows when recommendations are off if a tutorial step is active,
            // presumably so the DailyCard tutorial target exists on screen.
            if (recommendationsEnabled || tutorial?.step != null) item(span = { GridItemSpan(maxLineSpan) }, key = "pinned-daily", contentType = "featured") {
                // Navigation targets Recommendations when enabled and Settings otherwise. The
                // DailyOpened tutorial event fires only in the enabled case. mergeDescendants lets
                // accessibility services read the card as one button with the description chosen
                // by the same flag.
                Box(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp).musicDock().tutorialTarget(TutorialTarget.DailyCard).clickable(role = Role.Button, onClick = { features?.onNavigate?.invoke(if (recommendationsEnabled) LibraryDestination.Recommendations else LibraryDestination.Settings); if(recommendationsEnabled)tutorial?.event(TutorialCompletion.DailyOpened) }).semantics(mergeDescendants = true) { contentDescription = if (recommendationsEnabled) "打开每日推荐" else "每日推荐未开启，打开推荐设置" }, contentAlignment = Alignment.TopStart) {
                    // If no daily playlist exists, a fixed fallback seed is used so the artwork
                    // still renders.
                    val artwork = daily?.artworkSeed ?: 7
                    // This takes the first track that has an artwork path. It is null when the
                    // playlist is missing or no track has one.
                    val automaticArtwork = daily?.tracks?.firstNotNullOfOrNull { it.artworkPath }
                    Row(Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        AlbumArtwork(artwork, Modifier.size(48.dp), 10.dp, automaticArtwork)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text("每日推荐", style = MaterialTheme.typography.titleMedium, color = ResonanceColors.textPrimary, fontWeight = FontWeight.SemiBold)
                            // With recommendations on and no daily playlist, the count reads 0.
                            Text(if (recommendationsEnabled) "${daily?.tracks?.size ?: 0} 首 · 按你的口味更新" else "开启推荐，发现下一首喜欢的歌", style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
                        }
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint=ResonanceColors.muted)
                    }
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }, key = "playlist-heading", contentType = "heading") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement=Arrangement.Start) {
                    Text("我的歌单", style = MaterialTheme.typography.titleLarge, modifier=Modifier.weight(1f))
                    // The tutorial target on the button lets the tutorial highlight the create
                    // action.
                    IconButton({
                        onCreatePlaylist()
                    }, Modifier.tutorialTarget(TutorialTarget.CreatePlaylist)) {
                        Icon(Icons.Default.Add,"创建歌单")
                    }
                }
            }
            // The placeholder also offers a banner that navigates to the Import destination. The
            // feature local is read again inside the item's own composition scope.
            if (playlists.isEmpty()) item(span={GridItemSpan(maxLineSpan)},key="empty",contentType="empty"){ResonanceEmpty(Icons.Default.Edit,"还没有歌单","先创建一个，再添加你的收藏");val features = LocalMusicFeatures.current;AskResonanceBanner{features?.onNavigate?.invoke(LibraryDestination.Import)}}
            // The daily playlist is removed here because it already appears as the pinned card.
            val list = playlists.filterNot { it.id == "resonance-daily-recommendations" }
            // Each card's artwork seed is the first non-null track seed. For a playlist with no
            // seeded tracks, it falls back to the id's hashCode, so the same id always gets the
            // same artwork. Keys are playlist ids, which keeps item identity across reorders.
            items(list, key = { it.id }, contentType = { "playlist" }) { playlist -> PlaylistCard(playlist.name, "${playlist.tracks.size} 首歌曲", playlist.tracks.firstNotNullOfOrNull { it.artworkSeed } ?: playlist.id.hashCode(), { onOpenPlaylist(playlist) }, artworkPath=playlist.tracks.firstNotNullOfOrNull { it.artworkPath }) }
        }
    }
}
