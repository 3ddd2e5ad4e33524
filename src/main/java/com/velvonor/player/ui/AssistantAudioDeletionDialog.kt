/*
 * Shows a confirmation dialog for permanently deleting tracks the assistant has selected, and
 * connects its buttons to the controller. AssistantDeletionPrompt reads the assistant's state and
 * renders the dialog only when an assistant, a state, a pending deletion request and an idle task
 * are all present. Its callbacks launch the controller's dismiss or confirm call for that same
 * request, and the dialog lists every track in a height-capped list.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.AudioDeletionRequest
import com.velvonor.player.model.Track

@Composable
fun AssistantAudioDeletionDialog(
    request: AudioDeletionRequest,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除助手选中的 ${request.tracks.size} 首音频？") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("以下具体文件将永久删除，并从音乐库和全部歌单移除。此操作不可撤销。")
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by track id, so ids in one request must be unique; LazyColumn
                    // throws on duplicate keys.
                    items(request.tracks, key = { it.id }) { track ->
                        AssistantAudioDeletionTrackRow(track)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                AudioDeletionConfirmLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                AudioDeletionDismissLabel()
            }
        },
    )
}

@Composable
fun AssistantDeletionPrompt(controller: MusicFeatureController) {
    val assistant = controller.assistant ?: return
    // Collecting as state recomposes this prompt on each state emission; a null state shows
    // nothing.
    val state = assistant.state.collectAsState().value ?: return
    val request = state.pendingAudioDeletion ?: return
    // The prompt stays hidden while an assistant task is still running.
    if (state.task.running) return
    // Keying on the request rebuilds both callbacks when a new request arrives, so each button
    // acts on the request that was displayed.
    val dismiss: () -> Unit = remember(controller, request) { { controller.launch { controller.dismissAudioDeletion(request) } } }
    val confirm: () -> Unit = remember(controller, request) { { controller.launch { controller.confirmAudioDeletion(request) } } }
    AssistantAudioDeletionDialog(request = request, onDismiss = dismiss, onConfirm = confirm)
}

/** One file to be deleted: title and artist, and the file itself. */
@Composable
fun AssistantAudioDeletionTrackRow(track: Track) {
    Column {
        Text("${track.title} · ${track.artist}", style = MaterialTheme.typography.bodyMedium)
        // A track without a source URI shows an empty second line instead of failing.
        Text(track.sourceUri.orEmpty(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun AudioDeletionConfirmLabel() {
    Text("永久删除", color = MaterialTheme.colorScheme.error)
}

@Composable
fun AudioDeletionDismissLabel() {
    Text("保留")
}
