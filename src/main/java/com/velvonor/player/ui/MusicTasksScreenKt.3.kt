package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import kotlin.text.isNotBlank
import kotlin.text.take

fun LazyListScope.recommendationsLazyContent(
    tracks: List<Track>,
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    busy: Boolean,
    selecting: MutableState<Boolean>,
    selected: MutableState<List<Track>>,
    state: State<MusicTasksScreenState>,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>,
    saving: MutableState<Boolean>,
    choosePlaylist: MutableState<Long?>,
    info: MutableState<Track?>
) {
    if (tracks.isEmpty()) {
        item { RecommendationHelp() }
    }

    // Keys come from track ids, so ids must be unique in the list; Compose rejects duplicate keys
    // in a lazy list.
    items(
        tracks,
        key = { it.id }
    ) { track ->
        RecommendationItem(
            track,
            feature,
            assistant,
            busy,
            selecting,
            selected,
            state,
            commentDraft,
            commenting,
            saving,
            choosePlaylist,
            info
        )
    }

    // The message is appended after the tracks, and only when it is not blank.
    if (feature.message.isNotBlank()) {
        item { feedbackMessageItem(feature) }
    }
}

private fun submitComment(
    feature: MusicFeatureController,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>,
    assistant: MusicAssistantServices,
    track: Track
) {
    // The draft is read at click time and passed by value, so edits made while the save runs don't
    // change what is saved.
    val comment = commentDraft.value
    // The editor target is cleared before the save starts, whatever the save's outcome.
    commenting.value = null
    feature.launch {
        // The block's last expression, the string below, is what it hands back to launch.
        assistant.saveComment(track, comment)
        "评论已保存。"
    }
}

/**
 * A longer paste is cut, not rejected: a 620-character paste keeps its first 500.
 */
private fun onCommentDraftChange(commentDraft: MutableState<String>, it: String) {
    // Comments are capped at 500 characters
    commentDraft.value = it.take(500)
}

@Composable
private fun commentCounter(commentDraft: MutableState<String>) {
    Text("${commentDraft.value.length}/500 · 留空保存可删除评论")
}

@Composable
private fun sendCommentButton(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    track: Track,
    busy: Boolean,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>
) {
    // Only the draft's state holder is captured; its value is read on click, so typing after this
    // remember is still saved.
    val onClick = remember(feature, assistant, track) {
        { submitComment(feature, commentDraft, commenting, assistant, track) }
    }
    TextButton(
        onClick = onClick,
        enabled = !busy
    ) { Text("保存") }
}

@Composable
private fun cancelCommentButton(commenting: MutableState<Track?>) {
    // Cancelling clears only the target track; the draft text is left as it was.
    val onClick = remember { { commenting.value = null } }
    TextButton(onClick = onClick) { Text("取消") }
}

@Composable
private fun commentTitle(track: Track) {
    Text("评价「${track.title}」")
}

@Composable
private fun commentEditor(commentDraft: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "写下喜欢的地方或不想再听的特点，例如“喜欢轻快的旋律”“不要太吵的摇滚”。评论保存在本机，用于后续推荐。",
            style = MaterialTheme.typography.bodySmall
        )
        val onValueChange =
            remember { { value: String -> onCommentDraftChange(commentDraft, value) } }
        OutlinedTextField(
            value = commentDraft.value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("评论") },
            supportingText = { commentCounter(commentDraft) },
            maxLines = 6,
            minLines = 3
        )
    }
}
