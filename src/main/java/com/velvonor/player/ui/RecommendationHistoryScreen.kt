/*
 * Shows past recommendations with the user's likes, dislikes and comments, and lets each be
 * changed. Recommendation history from the assistant's state is merged with its stored feedback
 * records and deduplicated per artist and title. The result is narrowed by the search text and the
 * selected chip, then rendered as cards. Each card reads its feedback through the assistant and
 * sends vote and comment changes through feature.launch. The comment dialog runs on the editing
 * and draft states, and the search button hands a query to the Discover destination.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.RecommendationHistoryItem
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler

@Composable
fun RecommendationHistoryScreen(compact: Boolean, onBack: () -> Unit) {
    // Nothing is composed unless both the feature holder and its assistant are present.
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    ResonanceBackHandler(enabled = true, onBack = onBack)
    val state by assistant.state.collectAsState()
    // The filter is kept as a chip label and matched by text in the when below, so any label not
    // listed there shows every item.
    var filter by remember { mutableStateOf("全部") }
    var query by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<Track?>(null) }
    var draft by remember { mutableStateOf("") }
    // Feedback records become history items with updatedAt as their time. Sorting newest first
    // before distinctBy keeps the newest entry per key, because distinctBy keeps the first
    // occurrence. Example: a song recommended at 100 with feedback updated at 200 keeps the
    // feedback-derived item. The key is trimmed and lowercased, so " Song" and "song" by the same
    // artist count as one.
    val history = (state.recommendationHistory + state.recommendationFeedback.values.map {
        RecommendationHistoryItem(it.title, it.artist, it.album, it.updatedAt)
    })
        .sortedByDescending { it.recommendedAt }
        .distinctBy { "${it.artist.trim().lowercase()}:${it.title.trim().lowercase()}" }
    // The search matches case-insensitively across title, artist and comment, and a blank query
    // passes everything. The vote filters fail when there is no feedback, and the comment filter
    // needs a non-blank comment.
    val filtered = history.filter { item ->
        val track = Track("history", item.title, item.artist, item.album, "0:00", 0, false)
        // Feedback is looked up through a placeholder Track built only from the item's title,
        // artist and album.
        val feedback = assistant.feedbackFor(track)
        (query.isBlank() || "${item.title} ${item.artist} ${feedback?.comment.orEmpty()}".contains(query, true)) &&
            when (filter) {
                "点赞" -> feedback?.vote == RecommendationVote.Like
                "踩" -> feedback?.vote == RecommendationVote.Dislike
                "有评论" -> !feedback?.comment.isNullOrBlank()
                else -> true
            }
    }
    Column(Modifier.fillMaxSize().padding(if (compact) 16.dp else 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null) }
            Text("推荐历史与我的反馈", style = MaterialTheme.typography.titleLarge)
        }
        Text("反馈保存在本机，不随临时音频清理。可以撤销态度、编辑评论或重新查找歌曲。", style = MaterialTheme.typography.bodySmall)
        // Search input is cut to 180 characters.
        OutlinedTextField(query, { query = it.take(180) }, Modifier.fillMaxWidth(), label = { Text("搜索歌曲或评论") }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("全部", "点赞", "踩", "有评论").forEach { label ->
                FilterChip(filter == label, { filter = label }, { Text(label) })
            }
        }
        // feature.message is a shared status line that the undo action sets.
        if (feature.message.isNotBlank()) Text(feature.message, color = MaterialTheme.colorScheme.primary)
        // weight(1f) gives the list the remaining height, so the header, search field and chips
        // stay fixed above it.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The same placeholder appears when there is no history and when the search or filter
            // excludes every item.
            if (filtered.isEmpty()) item { Text("暂无推荐历史") }
            // Raw keys are distinct here because items whose trimmed, lowercased keys match were
            // already removed.
            items(filtered, key = { "${it.artist}:${it.title}" }) { item ->
                val track = Track("history", item.title, item.artist, item.album, "0:00", 0, false)
                val feedback = assistant.feedbackFor(track)
                Column(Modifier.fillMaxWidth().resonanceGlass(RoundedCornerShape(topStart = 16.dp, topEnd = 30.dp, bottomStart = 30.dp, bottomEnd = 16.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CoverArt(track, Modifier.size(44.dp))
                        Column(Modifier.weight(1f)) {
                            Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(item.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text(feedback?.vote?.label ?: "无态度", style = MaterialTheme.typography.bodySmall)
                    }
                    // A non-blank comment implies that feedback is non-null at this point.
                    if (!feedback?.comment.isNullOrBlank()) Text(feedback!!.comment, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Tapping an active vote submits Neutral, so the button clears the vote.
                        FilledIconToggleButton(checked = feedback?.vote == RecommendationVote.Like, onCheckedChange = { feature.launch { assistant.setRecommendationVote(track, if (feedback?.vote == RecommendationVote.Like) RecommendationVote.Neutral else RecommendationVote.Like) } }) { Text("赞") }
                        FilledIconToggleButton(checked = feedback?.vote == RecommendationVote.Dislike, onCheckedChange = { feature.launch { assistant.setRecommendationVote(track, if (feedback?.vote == RecommendationVote.Dislike) RecommendationVote.Neutral else RecommendationVote.Dislike) } }) { Text("踩") }
                        // Opening the dialog seeds the draft with the existing comment, or with an
                        // empty one.
                        TextButton(onClick = { editing = track; draft = feedback?.comment.orEmpty() }) { Text("写评论") }
                        // Undo appears only when feedback exists. A Neutral vote with a blank
                        // comment removes the record; the message is shown only once both saved.
                        if (feedback != null) TextButton(onClick = { feature.launch { assistant.setRecommendationVote(track, RecommendationVote.Neutral); assistant.saveRecommendationComment(track, ""); feature.message = "已撤销该歌曲的态度与评论" } }) { Text("撤销") }
                        // This builds a local query that shadows the screen's search field, so the
                        // list filter is left unchanged. Blank parts are dropped: title "Song"
                        // with artist "" gives "Song". The search fields are set before
                        // navigating, so Discover opens with them in place.
                        TextButton(onClick = {
                            val query = listOf(item.title, item.artist).filter { it.isNotBlank() }.joinToString(" ")
                            feature.searchQuery = query
                            feature.searchOnline = true
                            feature.onNavigate(LibraryDestination.Discover)
                        }) { Text("重新查找") }
                    }
                }
            }
        }
    }
    // Confirm copies the draft before clearing editing, so the launched save uses the typed text.
    // Confirm is disabled while the assistant's task is running. The draft is capped at 500
    // characters, and the counter shows its length against that cap.
    editing?.let { track ->
        FrostedAlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = { TextButton(onClick = { val text = draft; editing = null; feature.launch { assistant.saveRecommendationComment(track, text) } }, enabled = !state.task.running) { Text("保存评论") } },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
            title = { Text("评价「${track.title}」") },
            text = { OutlinedTextField(draft, { draft = it.take(500) }, Modifier.fillMaxWidth(), label = { Text("保留反馈") }, supportingText = { Text("${draft.length}/500") }, minLines = 3) }
        )
    }
}

// The label of a stored vote in the history row.
private val RecommendationVote.label: String
    get() = when (this) {
        // These labels match the filter chip labels, so a row's vote text reads the same as the
        // chip that selects it.
        RecommendationVote.Like -> "点赞"
        RecommendationVote.Dislike -> "踩"
        RecommendationVote.Neutral -> "无态度"
    }
