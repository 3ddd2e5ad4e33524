/*
 * Draws each row of a recommendation list: the class is handed to a lazy list as its per-index
 * item content, looks up the track by index and wraps the row body in a tinted surface. The
 * private row composable reads the shared assistant state for origin and reason text and asks the
 * services object for the track's saved feedback. Clicks write into shared mutable states
 * (selection set, comment draft and target, tracks to save, playlist-chooser flag, info track), so
 * whatever else holds those states can react. Playback, favoriting and votes go to the controller
 * and services, and every control except the reason toggle is disabled while busy.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.RecommendationVote
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

/** Renders one recommended track as a glass surface inside the lazy list. */
class RecommendationItemContent(
    private val items: List<Track>,
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val busy: Boolean,
    private val tracks: List<Track>,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val state: State<MusicAssistantState>,
    private val commentDraft: MutableState<String>,
    private val commenting: MutableState<Track?>,
    private val saving: MutableState<List<Track>>,
    private val choosePlaylist: MutableState<Boolean>,
    private val info: MutableState<Track?>
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Called by the lazy list once per visible index; the scope argument is not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or this throws, so the item count given to the lazy list
        // has to match items.size.
        val track = items[index]
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = ResonanceColors.glassLight
        ) {
            // The full tracks list is forwarded separately from the single looked-up track and
            // ends up as the second argument to playRecommendation.
            RecommendationTrackContent(
                track = track,
                controller = feature,
                services = assistant,
                busy = busy,
                tracks = tracks,
                selecting = selecting,
                selected = selected,
                assistantState = state,
                commentDraft = commentDraft,
                commenting = commenting,
                saving = saving,
                choosing = choosePlaylist,
                infoTrack = info
            )
        }
    }
}

@Composable
private fun RecommendationTrackContent(
    track: Track,
    controller: MusicFeatureController,
    services: MusicAssistantServices,
    busy: Boolean,
    tracks: List<Track>,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    assistantState: State<MusicAssistantState>,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>,
    saving: MutableState<List<Track>>,
    choosing: MutableState<Boolean>,
    infoTrack: MutableState<Track?>,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fresh set is built and assigned instead of mutating the current one, so the
        // MutableState gets a new value and recomposes; for example, unchecking b in {a, b} stores
        // a new set {a}.
        if (selecting.value) Checkbox(checked = track.id in selected.value, onCheckedChange = { checked -> selected.value = selected.value.toMutableSet().apply { if (checked) add(track.id) else remove(track.id) } }, enabled = !busy)
        AlbumArtwork(track.artworkSeed, Modifier.size(48.dp), artworkPath = track.artworkPath, sourceUri = track.sourceUri)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(track.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(track.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
        // Passes both the tapped track and the whole tracks list to the controller.
        IconButton({ controller.playRecommendation(track, tracks) }, enabled = !busy) { Icon(Icons.Filled.PlayArrow, null) }
        // Disabled once the track is a favorite, so this button only adds favorites and never
        // removes one.
        IconButton({ controller.favorite(track) }, enabled = !busy && !track.isFavorite) {
            Icon(if (track.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null)
        }
    }
    // The origin line appears only when the assistant state has an entry under this track's id.
    val origin = assistantState.value.origins[track.id]
    if (origin != null) Text("${origin.version} · ${origin.source}", color = ResonanceColors.muted, maxLines = 2, style = MaterialTheme.typography.labelSmall)
    // Keyed on track.id so the expanded flag resets to collapsed when a different track is drawn
    // in this slot.
    val expanded = remember(track.id) { mutableStateOf(false) }
    // The reason is cut to 2 lines with an ellipsis until expanded, and is then allowed unlimited
    // lines.
    assistantState.value.recommendations.reasons[track.id]?.let { reason ->
        Text(reason, color = ResonanceColors.muted, maxLines = if (expanded.value) Int.MAX_VALUE else 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
    // A recommendation is kept once it is a favorite or sits in any playlist other than the daily one.
    val isSaved = track.isFavorite || controller.playlists.any { playlist -> playlist.id != "resonance-daily-recommendations" && playlist.tracks.any { it.id == track.id } }
    // The status label is chosen by isSaved alone.
    Text(if (isSaved) "已保存 · 换批保留" else "临时推荐 · 收藏或加入歌单后保留", style = MaterialTheme.typography.labelMedium)
    val feedback = services.feedbackFor(track)
    // A track with no feedback record is treated as a Neutral vote.
    val vote = feedback?.vote ?: RecommendationVote.Neutral
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Toggles against the vote read at composition: Like becomes Neutral, while Neutral or
        // Dislike becomes Like, so one tap switches a Dislike straight to Like.
        FilterChip(vote == RecommendationVote.Like, { controller.launch { services.setRecommendationVote(track, if (vote == RecommendationVote.Like) RecommendationVote.Neutral else RecommendationVote.Like) } }, { Text("喜欢", softWrap = false) }, leadingIcon = { Icon(Icons.Filled.ThumbUp, null) }, enabled = !busy)
        // Mirrors the Like chip: Dislike becomes Neutral, anything else becomes Dislike.
        FilterChip(vote == RecommendationVote.Dislike, { controller.launch { services.setRecommendationVote(track, if (vote == RecommendationVote.Dislike) RecommendationVote.Neutral else RecommendationVote.Dislike) } }, { Text("不想听", softWrap = false) }, leadingIcon = { Icon(Icons.Filled.ThumbDown, null) }, enabled = !busy)
        // Shown as selected only when a non-blank comment exists; a click first copies the
        // existing comment (or an empty string) into the draft, then marks this track as the one
        // being commented on.
        FilterChip(feedback?.comment.isNullOrBlank().not(), { commentDraft.value = feedback?.comment.orEmpty(); commenting.value = track }, { Text(if (feedback?.comment.isNullOrBlank()) "评论" else "已评论", softWrap = false) }, leadingIcon = { Icon(Icons.Filled.ChatBubbleOutline, null) }, enabled = !busy)
    }
    // Blank or whitespace-only comments are hidden, matching the chip's selected test above.
    feedback?.comment?.takeIf { it.isNotBlank() }?.let {
        Text("你的评论：$it", maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
    FlowRow {
        // Puts only this one track in the saving list and raises the playlist chooser flag.
        FilterChip(selected = isSaved, onClick = { saving.value = listOf(track); choosing.value = true }, label = { Text("收藏/加入歌单", softWrap = false) }, leadingIcon = { Icon(Icons.Filled.BookmarkBorder, null) }, enabled = !busy)
        // The only control here that is not disabled while busy, since it changes nothing outside
        // this row.
        FilterChip(expanded.value, { expanded.value = !expanded.value }, { Text(if (expanded.value) "收起理由" else "查看理由", softWrap = false) }, leadingIcon = { Icon(Icons.Filled.Info, null) })
        // Sets this track as the info target.
        TextButton({ infoTrack.value = track }, enabled = !busy) { PlaylistStatusText("版本") }
    }
    }
}

@Composable
private fun PlaylistStatusText(text: String) {
    Text(text, style = MaterialTheme.typography.labelMedium)
}
