/*
 * Shows a dialog where the user ticks which playlists a track belongs to, then reports only the
 * differences when they confirm. The membership at open time is captured once per track id as a
 * baseline set, and the working selection starts as a copy of it that row toggles then change. A
 * trimmed search text narrows the visible rows, and the search field appears once there are eight
 * or more playlists. On confirm the dialog dismisses first, then compares each playlist's
 * selection against the baseline and its live track list, calls onMembershipChange for each real
 * change, and may pass a trimmed new name to onCreatePlaylist.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

@Composable
fun TrackPlaylistDialog(
    track: Track,
    playlists: List<Playlist>,
    onDismiss: () -> Unit,
    onMembershipChange: (Track, String, Boolean) -> Unit,
    onCreatePlaylist: ((String) -> Unit)? = null,
) {
    // Keyed only on track.id, so later updates to playlists do not move the baseline. For example,
    // if the track sits in playlists A and C, this stays {A, C} until a different track is shown.
    val initiallyIncluded = remember(track.id) {
        playlists
            .filter { playlist -> playlist.tracks.any { it.id == track.id } }
            .map { it.id }
            .toSet()
    }
    // Starts equal to the baseline, so confirming without toggling anything makes no membership
    // calls. All remembered state here resets when track.id changes.
    var selected by remember(track.id) { mutableStateOf(initiallyIncluded) }
    var playlistFilter by remember(track.id) { mutableStateOf("") }
    var isCreating by remember(track.id) { mutableStateOf(false) }
    var newName by remember(track.id) { mutableStateOf("") }
    // A blank or all-space filter trims to an empty string, which every name contains. The text
    // "rock " trims to "rock" and matches "Soft Rock" regardless of case.
    val filteredPlaylists = remember(playlists, playlistFilter) {
        playlists.filter { it.name.contains(playlistFilter.trim(), ignoreCase = true) }
    }

    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    playlists.forEach { playlist ->
                        val currentlyIncluded = selected.contains(playlist.id)
                        // Worked case: the baseline is {A} and the selection is {B}. For A, the
                        // current value is false, the original is true and the live value is true,
                        // so the track is removed from A. For B, the current value is true, the
                        // original is false and the live value is false, so the track is added to
                        // B.
                        val originallyIncluded = initiallyIncluded.contains(playlist.id)
                        // The playlist may already reflect the selection; only report real changes.
                        val alreadyChanged = playlist.tracks.any { it.id == track.id } == currentlyIncluded
                        // If playlists has already been updated so the live membership equals the
                        // selection, alreadyChanged is true and the call is skipped. This avoids a
                        // repeated add or remove.
                        if (currentlyIncluded != originallyIncluded && !alreadyChanged) {
                            onMembershipChange(track, playlist.id, currentlyIncluded)
                        }
                    }
                    if (isCreating && onCreatePlaylist != null) {
                        // The confirm button is disabled while creating with a blank name, so this
                        // only receives text with a non-space character, at most 60 characters.
                        onCreatePlaylist(newName.trim())
                    }
                },
                enabled = !isCreating || newName.isNotBlank(),
            ) {
                // The close label and the missing dismiss button both apply only when there is
                // nothing to choose and no way to create a playlist.
                Text(if (playlists.isEmpty() && onCreatePlaylist == null) "关闭" else "完成")
            }
        },
        dismissButton = if (playlists.isEmpty() && onCreatePlaylist == null) null else {
            {
                // Cancelling drops the pending selection and any typed name without reporting
                // anything.
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
            }
        },
        title = { Text("加入歌单") },
        text = {
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // The title, hint, optional search field and create controls form one list item,
                // so they scroll together with the rows.
                item(key = "description") {
                Text(
                    text = track.title,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "勾选加入，取消勾选移出，完成后保存。",
                    style = MaterialTheme.typography.bodySmall,
                    color = ResonanceColors.muted,
                )
                Spacer(Modifier.height(12.dp))
                if (playlists.size >= 8) {
                // Input is cut to 100 characters, and each change recomputes filteredPlaylists.
                OutlinedTextField(
                    value = playlistFilter,
                    onValueChange = { playlistFilter = it.take(100) },
                    label = { Text("搜索歌单") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                }
                if (onCreatePlaylist != null) {
                    if (isCreating) {
                        // Input is cut to 60 characters to match the supporting text.
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { newName = it.take(60) },
                            label = { Text("新歌单名称") },
                            singleLine = true,
                            supportingText = { Text("最多 60 字") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Leaving creation mode clears the name, so confirming afterwards creates
                        // nothing.
                        TextButton(
                            onClick = {
                                isCreating = false
                                newName = ""
                            },
                        ) { Text("返回选择") }
                    } else {
                        TextButton(onClick = { isCreating = true }) { Text("新建歌单") }
                    }
                }
                }
                // One message covers having no playlists at all and another covers a filter that
                // matches none.
                if (filteredPlaylists.isEmpty()) {
                item(key = "empty") {
                    Text(
                        if (playlists.isEmpty()) {
                            if (onCreatePlaylist != null) "还没有歌单，可直接新建。" else "还没有歌单，可先在音乐库新建一个。"
                        } else "没有匹配的歌单",
                        color = ResonanceColors.muted,
                    )
                }
                }
                // The key lambda and the row content both index into this same captured list.
                val currentList = filteredPlaylists
                // Keys built from playlist ids tie each row to its playlist as filtering reorders
                // the rows. LazyColumn requires these keys to be unique.
                items(
                    count = currentList.size,
                    key = { index -> "playlist:${currentList[index].id}" },
                ) { index ->
                    val playlist = currentList[index]
                    val isIncluded = selected.contains(playlist.id)
                    // The whole row is the toggle target and flips the id in the selection set.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .toggleable(
                                value = isIncluded,
                                role = Role.Checkbox,
                                onValueChange = { checked ->
                                    selected = if (checked) selected + playlist.id else selected - playlist.id
                                },
                            )
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null callback leaves the checkbox as a display of state, so taps are
                        // handled by the row.
                        Checkbox(checked = isIncluded, onCheckedChange = null)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(playlist.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The count comes from the live playlist, so it does not include
                            // pending changes before confirm.
                            Text("${playlist.tracks.size} 首", style = MaterialTheme.typography.bodySmall, color = ResonanceColors.muted)
                        }
                    }
                }
            }
        },
    )
}
