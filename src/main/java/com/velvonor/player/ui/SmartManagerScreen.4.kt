package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.DuplicateGroup
import com.velvonor.player.model.Track

@Composable
private fun DuplicateCleaningView(
    groups: List<DuplicateGroup>,
    onClean: (List<Track>) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (groups.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    Icons.Default.CheckCircle,
                    null,
                    Modifier.size(48.dp),
                    tint = ResonanceColors.positive,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "未发现歌名、歌手和时长相同的疑似重复项",
                    color = ResonanceColors.muted,
                    fontSize = 14.sp,
                )
            }
        }
    } else {
        // Starts from the tracks each group already suggests cleaning; reset when the groups change.
        val selectedTrackIds = remember(groups) {
            // toSet merges ids that several groups suggest into one entry.
            mutableStateOf(groups.flatMap { group -> group.selectedToCleanIds }.toSet())
        }
        Column(modifier.fillMaxSize()) {
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(
                    "相同信息不代表相同录音，请核对版本后手动选择；容器格式不代表实际音质",
                    color = ResonanceColors.dim,
                    fontSize = 12.sp,
                )
                TextButton(
                    onClick = { selectedTrackIds.writeSelectedTrackIds(emptySet()) },
                    modifier = Modifier.align(Alignment.End),
                ) { Text("清空") }
            }
            // weight(1f) lets the list take the leftover height, so the button below stays on
            // screen.
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                lazyListContent(groups, selectedTrackIds, this)
            }
            // Keyed by track id across all groups. If two groups hold the same id, associateBy
            // keeps the last track seen.
            val allTracksById = remember(groups) { groups.flatMap { group -> group.tracks }.associateBy { track -> track.id } }
            // Ids that match no track in the current groups are dropped here, so the button only
            // ever receives tracks that exist in these groups. Reading the state during
            // composition makes the button recompose whenever the selection changes.
            val toCleanTracks = selectedTrackIds.readSelectedTrackIds().mapNotNull { allTracksById[it] }
            // Disabled while no selected id resolves to a track, including right after clearing.
            Button(
                { onClean(toCleanTracks) },
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                enabled = toCleanTracks.isNotEmpty(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ResonanceColors.notice,
                    contentColor = ResonanceColors.canvas,
                ),
            ) {
                cleanButtonContent(toCleanTracks, this)
            }
        }
    }
}

private fun MutableState<Set<String>>.readSelectedTrackIds(): Set<String> = value

/**
 * Replace the set rather than mutating it, because only assignment notifies Compose. Under the
 * default equality policy, assigning an equal set causes no recomposition.
 */
private fun MutableState<Set<String>>.writeSelectedTrackIds(ids: Set<String>) {
    value = ids
}
