/*
 * Builds a scrolling profile page from the library provided through LocalMusicFeatures. The page
 * shows a taste persona computed from the library tracks, totals from a listening-stats snapshot,
 * and up to 20 most listened tracks. The stats entries are joined to the library by track id, so
 * the top list only shows tracks that are still present. Tapping a track card toggles one expanded
 * id, which reveals the source details using origins read from the assistant state. Without
 * features the page still renders, with an empty library, no origins and no taste radar link.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.TasteAnalyticsEngine
import com.velvonor.player.model.TrackListeningStats
import com.velvonor.player.platform.ResonanceBackHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The listener's page: the taste persona and the listening statistics, with the most played
 * tracks; a track opens its details (source, play count, last played).
 */
@Composable
fun ProfileScreen(compact: Boolean, onBack: () -> Unit) {
    // Always enabled, so the system back action on this page calls onBack, just like the arrow in
    // the top bar.
    ResonanceBackHandler(enabled = true, onBack = onBack)
    val features = LocalMusicFeatures.current
    val tracks = features?.library.orEmpty()
    // Keyed on tracks, so the analysis runs again only when the list differs from the previous
    // key.
    val persona = remember(tracks) { TasteAnalyticsEngine.analyze(tracks) }
    val snapshot = rememberListeningStats(features?.services)
    val stats = snapshot.stats
    // collectAsState subscribes the page to the assistant state, so new origins recompose it. With
    // no features or no assistant the map is empty and the details receive null.
    val origins = features?.assistant?.state?.collectAsState()?.value?.origins.orEmpty()
    // Remembered without keys, so the yyyy-MM-dd string from the first composition is the one
    // passed to the today total below.
    val todayKey = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }
    // Most listened first; tracks no longer in the library are left out.
    val byId = remember(tracks) { tracks.associateBy { it.id } }
    // Sorted by total seconds with ties broken by play count. For example, A with 600 s and 3
    // plays, B with 600 s and 5 plays, and C with 900 s and 1 play come out as C, B, A. Entries
    // with no library track are dropped before take(20), so the list can still fill up to 20 from
    // the remaining entries.
    val topTracks = stats.trackStats.values
        .sortedWith(compareByDescending<TrackListeningStats> { it.totalSeconds }.thenByDescending { it.playCount })
        .mapNotNull { item -> byId[item.trackId]?.let { it to item } }
        .take(20)
    // Holds at most one expanded track id; null means every card is collapsed.
    var openTrackId by remember { mutableStateOf<String?>(null) }
    val pagePadding = if (compact) 20.dp else 40.dp

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = pagePadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ResonanceColors.textPrimary)
                }
                Spacer(Modifier.width(8.dp))
                Text("我的", color = ResonanceColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
        }
        item {
            ProfileCard {
                Text(persona.title, color = ResonanceColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(persona.subtitle, color = ResonanceColors.muted)
                Text("主导氛围：${persona.dominantVibe} · 分析歌曲 ${persona.totalTracksAnalyzed} 首", color = ResonanceColors.dim)
                // The radar link needs the navigation callback, so it only appears when features
                // are present.
                if (features != null) {
                    TextButton(onClick = { features.onNavigate(LibraryDestination.TasteRadar) }) { Text("查看品味雷达") }
                }
            }
        }
        item {
            ProfileCard {
                Text("听歌统计", color = ResonanceColors.textPrimary, fontWeight = FontWeight.Bold)
                // Any error is shown above the body whether or not the stats have loaded.
                snapshot.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // While not loaded, only a loading line shows here; topTracks is still built from
                // whatever stats holds at that point.
                if (!snapshot.loaded) {
                    Text("正在读取听歌记录…", color = ResonanceColors.muted)
                } else {
                    Text("累计听歌时长：${stats.formattedTotalDuration}", color = ResonanceColors.primary)
                    Text("今日收听：${stats.getTodayFormatted(todayKey)}", color = ResonanceColors.muted)
                    // Counts every track with a stats entry, including tracks no longer in the
                    // library, unlike the top list.
                    Text("听过的歌曲：${stats.trackStats.size} 首", color = ResonanceColors.muted)
                    // The total of playCount over every stats entry, whether or not its track is
                    // in the library.
                    Text("完整播放：${stats.trackStats.values.sumOf { it.playCount }} 次", color = ResonanceColors.muted)
                }
            }
        }
        // The header is skipped when no stats entry matches a library track; in that case the
        // items call below adds nothing either.
        if (topTracks.isNotEmpty()) {
            item { Text("最常听", color = ResonanceColors.textPrimary, fontWeight = FontWeight.Bold) }
        }
        // Keyed on the track id, so each card's identity and expanded state follow its track when
        // the order changes.
        items(topTracks, key = { it.first.id }) { (track, trackStats) ->
            ProfileCard(Modifier.clickable { openTrackId = if (openTrackId == track.id) null else track.id }) {
                Text(track.title, color = ResonanceColors.textPrimary, fontWeight = FontWeight.SemiBold)
                Text("${trackStats.formattedDuration} · ${trackStats.playCount} 次", color = ResonanceColors.dim)
                // Tapping the open card closes it, and tapping another card moves the single open
                // slot to that one.
                if (openTrackId == track.id) {
                    TrackSourceDetails(track, origins[track.id], trackStats)
                }
            }
        }
    }
}

/**
 * Fills the width before applying the caller's modifier, so a clickable passed in covers the whole
 * card. The content stacks in a column with 4 dp gaps.
 */
@Composable
private fun ProfileCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().then(modifier),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}
