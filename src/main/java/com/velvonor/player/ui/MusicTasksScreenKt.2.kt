package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskGroup
import com.velvonor.player.model.Track
import com.velvonor.player.model.groupMusicTasks
import com.velvonor.player.platform.MusicAssistantServices

// Full-screen list of music background tasks, with a confirmation dialog
// before a paid retry.
@Composable
fun MusicTasksScreen(
    compact: Boolean,
    onBack: () -> Unit,
) {
    // If either composition local is absent, the screen draws nothing at all, not even the top
    // bar.
    val assistant = LocalMusicAssistant.current ?: return
    val feature = LocalMusicFeatureController.current ?: return
    val state = assistant.state.collectAsState()
    // remember keeps the pending task across recompositions but not across configuration changes,
    // so a rotation drops the open dialog.
    val paidRetry = remember { mutableStateOf<MusicTaskEntry?>(null) }

    // The dialog shows whenever a task is pending. Every button and dismissal clears it first, so
    // confirming closes the dialog before the retry coroutine starts.
    val task = currentPaidRetry(paidRetry)
    if (task != null) {
        AlertDialog(
            onDismissRequest = { setPaidRetry(paidRetry, null) },
            text = {
                Text(
                    "将重新上传音频到百炼语音识别，可能再次按音频时长收费。取消或失败的上次请求也可能已计费，因此用量按整曲时长保守记录；本月已预留/使用 " +
                        assistantStateOf(state).speechSeconds + " 秒，上限 " +
                        feature.settings.monthlySpeechSeconds + " 秒。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setPaidRetry(paidRetry, null)
                    feature.launch { assistant.retryPart(task, feature) }
                }) { Text("仍然重试") }
            },
            dismissButton = {
                TextButton(onClick = { setPaidRetry(paidRetry, null) }) { Text("取消") }
            },
        )
    }

    // Zero window insets mean the padding comes only from the top bar and scaffold slots, not from
    // the system bars.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        topBar = {
            TopAppBar(
                title = { Text("我的任务") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                start = 12.dp, top = padding.calculateTopPadding() + 12.dp,
                end = 12.dp, bottom = padding.calculateBottomPadding() + 12.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            tasksList(feature, state, assistant, paidRetry)
        }
    }
}

// Accessors for a task card's expanded state.
fun expandedValue(expanded: MutableState<Boolean>): Boolean {
    return expanded.value
}

fun setExpandedValue(expanded: MutableState<Boolean>, v: Boolean) {
    expanded.value = v
}

fun setSavingTracks(saving: MutableState<List<Track>>, list: List<Track>) {
    saving.value = list
}

fun savingTracks(saving: MutableState<List<Track>>): List<Track> = saving.value

fun setChoosePlaylist(choosePlaylist: MutableState<Boolean>, v: Boolean) {
    choosePlaylist.value = v
}

fun isSelecting(selecting: MutableState<Boolean>): Boolean = selecting.value

fun selectedIds(selected: MutableState<Set<String>>): Set<String> = selected.value

private fun LazyListScope.tasksList(
    feature: MusicFeatureController,
    state: State<MusicAssistantState>,
    assistant: MusicAssistantServices,
    paidRetry: MutableState<MusicTaskEntry?>,
) {
    // With no tasks the note is shown, but grouping still runs on the empty list and the feature
    // message can still follow.
    if (assistantStateOf(state).tasks.isEmpty()) {
        item { EmptyTasksNote() }
    }
    val groups = groupMusicTasks(assistantStateOf(state).tasks)
    // Keys must be unique within the LazyColumn, so two groups sharing a root id would throw.
    // Keying by root id keeps per-item state with its group when the list reorders.
    items(groups.size, key = { groups[it].root.id }) { index ->
        TaskGroupItem(groups, index, assistant, feature, paidRetry, state)
    }
    // A blank or whitespace-only message adds no trailing item.
    if (feature.message.isNotBlank()) {
        item { FeatureMessageItem(feature) }
    }
}

@Composable
private fun TaskGroupItem(
    groups: List<MusicTaskGroup>,
    index: Int,
    assistant: MusicAssistantServices,
    feature: MusicFeatureController,
    paidRetry: MutableState<MusicTaskEntry?>,
    state: State<MusicAssistantState>,
) {
    // An empty playable list is passed as a null queue rather than an empty one.
    val g = groups[index]
    TaskGroupCard(
        g, compact = false,
        onPlay = {
            assistant.play(g.root, replace = true, queue = g.playable.ifEmpty { null })
        },
        onAddQueue = { assistant.addNext(g.root, feature.snackbar) },
        onRetry = { t -> feature.launch { assistant.retryPart(t, feature) } },
        onStop = { t -> feature.launch { assistant.stopTrack(t, feature) } },
        onDismiss = { t -> feature.launch { assistant.dismissTask(t, feature.snackbar) } },
        onPaidRetry = { t -> setPaidRetry(paidRetry, t) },
        playing = assistantStateOf(state).nowPlaying?.id == g.root.id,
    )
}

@Composable
private fun FeatureMessageItem(feature: MusicFeatureController) {
    Text(feature.message, color = MaterialTheme.colorScheme.primary)
}

private fun saveSelection(
    tracks: List<Track>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    saving: MutableState<List<Track>>,
    choosePlaylist: MutableState<Boolean>,
) {
    // Selection (when active) scopes the save to just the chosen tracks;
    // otherwise save them all.
    val scoped = if (isSelecting(selecting)) tracks.filter { it.id in selectedIds(selected) } else tracks
    setSavingTracks(saving, scoped)
    // The playlist picker opens only for a non-empty list. For example, selection mode with
    // nothing chosen stores an empty list and leaves the picker closed.
    setChoosePlaylist(choosePlaylist, savingTracks(saving).isNotEmpty())
}

@Composable
private fun RowScope.SelectLabel(selecting: MutableState<Boolean>) {
    Text(if (isSelecting(selecting)) "取消选择" else "多选")
}

@Composable
private fun RowScope.SaveLabel(selecting: MutableState<Boolean>) {
    Text(if (isSelecting(selecting)) "加入歌单" else "保存全部")
}

@Composable
private fun LazyItemScope.RecommendationsFeatureMessage(feature: MusicFeatureController) {
    Text(feature.message, color = MaterialTheme.colorScheme.primary)
}

// Task awaiting confirmation of a paid retry; null when no dialog is shown.
fun setPaidRetry(paidRetry: MutableState<MusicTaskEntry?>, task: MusicTaskEntry?) {
    paidRetry.value = task
}

fun currentPaidRetry(paidRetry: MutableState<MusicTaskEntry?>): MusicTaskEntry? = paidRetry.value

fun assistantStateOf(state: State<MusicAssistantState>): MusicAssistantState = state.value
