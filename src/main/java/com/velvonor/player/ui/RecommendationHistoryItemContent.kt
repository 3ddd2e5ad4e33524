/*
 * Shows one recommendation history entry (title, artist, album, last recorded time and any saved
 * comment) above a row of action buttons. The vote buttons hand a direction to
 * RecommendationFeedbackCoordinator, which turns it into a vote and sends it to the assistant
 * inside feature.launch. The edit button only writes the two mutable states passed in. Delete and
 * cleanup also run through feature.launch. The vote and edit buttons are disabled while state's
 * task is running.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.RecommendationFeedback
import com.velvonor.player.model.RecommendationHistoryItem
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

/** Details of one recommendation history entry with its feedback actions. */
@Composable
internal fun RecommendationHistoryEditor(
    song: RecommendationHistoryItem,
    feature: MusicFeatureController,
    feedback: RecommendationFeedback?,
    assistant: MusicAssistantServices,
    track: Track,
    state: State<MusicAssistantState>,
    editing: MutableState<Track?>,
    comment: MutableState<String>
) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(song.title, style = MaterialTheme.typography.titleMedium)
                        // A blank album, not only an empty one, shows the fallback text in place
                        // of the album name.
                        Text("${song.artist} · ${song.album.ifBlank { "专辑未提供" }}")
                        // The time line appears only for a positive recommendedAt, so 0 or a
                        // negative value hides it.
                        if (song.recommendedAt > 0L) Text("最近记录：${feature.services.formatDateTime(song.recommendedAt)}", style = MaterialTheme.typography.labelSmall)
                        // The null-safe chain hides the line both when there is no feedback and
                        // when its comment is blank.
                        if (!feedback?.comment.isNullOrBlank()) Text("你的评论：${feedback?.comment}", style = MaterialTheme.typography.bodySmall)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The first two buttons differ only in direction (-1 here, 1 next);
                            // their labels switch once the feedback holds a vote, and every
                            // remember key is a value the lambda captures, so a changed track or
                            // feedback rebuilds the handler.
                            TextButton(
                                onClick = remember(feature, assistant, track, feedback) { { RecommendationFeedbackCoordinator.submit(feature, assistant, track, feedback, direction = -1) } },
                                enabled = !state.value.task.running
                            ) { Text(if (feedback == null || feedback.vote == RecommendationVote.Neutral) "重新推荐" else "保持推荐") }
                            // Direction 1 becomes Dislike in submit. The label changes by the same
                            // rule as the button before it.
                            TextButton(
                                onClick = remember(feature, assistant, track, feedback) { { RecommendationFeedbackCoordinator.submit(feature, assistant, track, feedback, direction = 1) } },
                                enabled = !state.value.task.running
                            ) { Text(if (feedback == null || feedback.vote == RecommendationVote.Neutral) "不再推荐" else "禁止推荐") }
                            // This only puts the track into editing and preloads comment with the
                            // stored comment, or "" when there is none. No vote or comment is
                            // saved here.
                            TextButton(
                                onClick = remember(track, feedback) { { editing.value = track; comment.value = feedback?.comment.orEmpty() } },
                                enabled = !state.value.task.running
                            ) { Text("编辑") }
                            // Unlike the three buttons before it, delete stays enabled while a
                            // task is running.
                            TextButton(
                                onClick = remember(feature, assistant, track) { { RecommendationFeedbackCoordinator.delete(feature, assistant, track) } }
                            ) { Text("删除") }
                            // The cleanup button is hidden for a track whose id is "history". For
                            // example, a report with deletedFiles 2 and messages ["x"] sets the
                            // message to "已释放 2 个下载文件；x", and the list is then reloaded.
                            if (track.id != "history") TextButton(
                                onClick = remember(feature, assistant, track) { { feature.launch { val report = assistant.cleanupDownloads(listOf(track.id)); feature.message = (listOf("已释放 ${report.deletedFiles} 个下载文件") + report.messages).joinToString("；"); feature.onReload() } } }
                            ) { Text("清理") }
                        }
                    }
}

/**
 * Feedback from the history editor. Direction -1 asks to recommend the song again (Like), 1 asks
 * not to recommend it (Dislike); pressing the vote the song already holds keeps it.
 */
internal object RecommendationFeedbackCoordinator {
    fun submit(feature: MusicFeatureController, assistant: MusicAssistantServices, track: Track, feedback: RecommendationFeedback?, direction: Int) {
        // Any negative direction maps to Like. Zero and every positive value map to Dislike.
        val vote = if (direction < 0) RecommendationVote.Like else RecommendationVote.Dislike
        feature.launch { assistant.setRecommendationVote(track, vote) }
    }

    // A Neutral vote with a blank comment removes the stored record.
    fun delete(feature: MusicFeatureController, assistant: MusicAssistantServices, track: Track) {
        feature.launch {
            // The vote is reset to Neutral before the comment is cleared, and both calls run in
            // the same launched block.
            assistant.setRecommendationVote(track, RecommendationVote.Neutral)
            assistant.saveRecommendationComment(track, "")
        }
    }
}
