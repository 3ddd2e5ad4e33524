package com.velvonor.player.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FolderCopy
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Track

@Composable
fun RecommendationsScreen(compact: Boolean, onBack: () -> Unit) {
    // Nothing is drawn when the feature set or its assistant is absent; the screen stays empty
    // instead of failing.
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    val state by assistant.state.collectAsState()
    // Recommended ids with no matching track in the library are dropped, and recommendation order
    // is kept. Each lookup scans the whole library, so cost grows with ids times library size.
    val tracks = state.recommendations.trackIds.mapNotNull { id -> feature.library.firstOrNull { it.id == id } }
    // Holds the tracks waiting to be added to a playlist. Both the batch button and the per-row
    // button fill it, and both playlist dialogs read it.
    var saving by remember { mutableStateOf<List<Track>>(emptyList()) }
    var choosePlaylist by remember { mutableStateOf(false) }
    var createPlaylist by remember { mutableStateOf(false) }
    var playlistName by remember { mutableStateOf("") }
    var selecting by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    var info by remember { mutableStateOf<Track?>(null) }
    var commenting by remember { mutableStateOf<Track?>(null) }
    var commentDraft by remember { mutableStateOf("") }
    // While an assistant task runs, buttons that start more work or change feedback are disabled.
    val busy = state.task.running
    val horizontalPadding = if (compact) 16.dp else 28.dp
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.ArrowBack, contentDescription = "Back") }
            Text("每日推荐", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            TextButton(onClick = { feature.onNavigate(LibraryDestination.Settings) }) { Icon(Icons.Rounded.Settings, contentDescription = null); Spacer(Modifier.width(4.dp)); Text("设置") }
        }
        TextButton(onClick = { feature.onNavigate(LibraryDestination.RecommendationHistory) }) { Icon(Icons.Rounded.History, contentDescription = null); Spacer(Modifier.width(4.dp)); Text("历史") }
        Text("点赞、踩和评论帮助调整下次推荐；收藏或加入歌单才会保留音频。", color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
        // The last-run line is hidden until a recommendation date exists.
        if (state.recommendations.createdDate.isNotBlank()) Text("上次推荐：${state.recommendations.createdDate} · 近 ${feature.settings.recommendationCooldownDays} 天不重复", style = MaterialTheme.typography.labelMedium)
        // Toggling selection mode always clears the selection. In selection mode only the checked
        // tracks are saved, and the chooser opens only when that list is non-empty. The button's
        // enabled rule also blocks an empty selection.
        Row(verticalAlignment = Alignment.Top) { TextButton(onClick = { feature.launch { assistant.recommendationsRefresh(feature.library) } }, enabled = feature.settings.recommendationsEnabled && !busy) { Icon(Icons.Rounded.Refresh, contentDescription = null); Spacer(Modifier.width(6.dp)); Text("重新生成") }; TextButton(onClick = { selecting = !selecting; selected = emptySet() }, enabled = !busy && tracks.isNotEmpty()) { Text(if (selecting) "取消选择" else "选择") }; TextButton(onClick = { saving = if (selecting) tracks.filter { it.id in selected } else tracks; if (saving.isNotEmpty()) choosePlaylist = true }, enabled = !busy && tracks.isNotEmpty() && (!selecting || selected.isNotEmpty())) { Icon(Icons.Rounded.FolderCopy, contentDescription = null); Spacer(Modifier.width(4.dp)); Text(if (selecting) "收藏所选" else "全部收藏") } }
        if (!feature.settings.recommendationsEnabled) TextButton(onClick = { feature.onNavigate(LibraryDestination.Settings) }) { Icon(Icons.Rounded.Settings, contentDescription = null); Spacer(Modifier.width(6.dp)); Text("去设置") }
        // Progress and its cancel button appear only while a task runs.
        if (busy) MusicTaskProgress(state.task.progress, assistant::cancel)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(tracks, key = { it.id }) { track ->
                Row(verticalAlignment = Alignment.Top) {
                    // Selection is keyed by track id, so it survives recomposition and reordering
                    // of the list.
                    if (selecting) Checkbox(checked = track.id in selected, onCheckedChange = { selected = if (it) selected + track.id else selected - track.id })
                    // A tap toggles selection in selection mode; otherwise it plays the whole
                    // recommendation list from this track. indexOf returns the first equal entry.
                    // Dislike stays disabled once the track is disliked. The comment draft starts
                    // from the saved comment each time the dialog opens.
                    TrackRow(track, modifier = Modifier.weight(1f), selected = selecting, onClick = { if (selecting) selected = if (track.id in selected) selected - track.id else selected + track.id else feature.onPlay(tracks, tracks.indexOf(track)) }) { if (!selecting) { IconButton(onClick = { assistant.recommendationAction(track, RecommendationFeedbackKind.Dislike) }, enabled = !busy && track.userState.disliked.not()) { Icon(Icons.Rounded.ThumbDown, contentDescription = "不喜欢") }; IconButton(onClick = { assistant.toggleTrackLike(track) }, enabled = !busy) { Icon(if (track.userState.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, contentDescription = "点赞") }; IconButton(onClick = { commentDraft = track.userState.comment; commenting = track }) { Icon(Icons.Rounded.Sms, contentDescription = "评论") }; IconButton(onClick = { info = track }) { Icon(Icons.Rounded.Info, contentDescription = "说明") }; IconButton(onClick = { saving = listOf(track); choosePlaylist = true }, enabled = !busy) { Icon(Icons.AutoMirrored.Rounded.PlaylistAdd, contentDescription = "加入歌单") } } }
                }
            }
        }
    }
    // Cancel discards the draft. Saving is blocked while a task runs.
    commenting?.let { track ->
        FrostedAlertDialog(onDismissRequest = { commenting = null }, title = { Text(track.title) }, text = { OutlinedTextField(commentDraft, { commentDraft = it }, modifier = Modifier.fillMaxWidth(), minLines = 3, label = { Text("歌曲评论") }) }, confirmButton = { TextButton(onClick = { assistant.setTrackComment(track, commentDraft); commenting = null }, enabled = !busy) { Text("保存") } }, dismissButton = { TextButton(onClick = { commenting = null }) { Text("取消") } })
    }
    // The daily recommendations playlist itself is not offered as a target.
    if (choosePlaylist && saving.isNotEmpty()) { BatchAddToPlaylistDialog(playlists = feature.playlists.filter { it.id != "resonance-daily-recommendations" }, trackCount = saving.size, onDismiss = { choosePlaylist = false; saving = emptyList() }, onConfirm = { playlistId -> val count = saving.size; assistant.playlistAdd(playlistId, saving); saving = emptyList(); selecting = false; selected = emptySet(); choosePlaylist = false; feature.message = "已把 $count 首加入歌单" }, onCreate = { choosePlaylist = false; createPlaylist = true; playlistName = "" }) }
    // The id is "new:" plus the trimmed name, so "  Mix " gives "new:Mix"; the name itself is
    // passed untrimmed. The final flag is true only when a non-empty selection made up the list.
    if (createPlaylist) FrostedAlertDialog(onDismissRequest = { createPlaylist = false }, title = { Text("从推荐创建歌单") }, text = { OutlinedTextField(playlistName, { playlistName = it }, singleLine = true, label = { Text("歌单名称") }, modifier = Modifier.fillMaxWidth()) }, confirmButton = { TextButton(onClick = { assistant.playlistCreateFrom(PlaylistCreationRequest("new:${playlistName.trim().ifBlank { "推荐歌单" }}", playlistName, "从每日推荐创建", saving, selecting && selected.isNotEmpty())); createPlaylist = false; selecting = false; selected = emptySet() }, enabled = playlistName.trim().isNotBlank() && saving.isNotEmpty()) { Text("创建") } }, dismissButton = { TextButton(onClick = { createPlaylist = false }) { Text("取消") } })
    // A track without a stored reason shows an empty reason. "更多类似" sends Explain feedback instead
    // of a like, and "播放" queues only this one track.
    info?.let { track -> FrostedAlertDialog(onDismissRequest = { info = null }, title = { Text(track.title) }, text = { Text("推荐理由：${state.recommendations.reasons[track.id].orEmpty()}\n艺术家：${track.artist}\n专辑：${track.album}") }, confirmButton = { TextButton(onClick = { assistant.recommendationAction(track, RecommendationFeedbackKind.Explain); info = null }, enabled = !busy) { Text("更多类似") } }, dismissButton = { TextButton(onClick = { info = null; feature.onPlay(listOf(track), 0) }, enabled = !busy) { Text("播放") } }) }
}
