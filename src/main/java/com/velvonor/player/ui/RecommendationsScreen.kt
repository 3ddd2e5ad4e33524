/*
 * Shows the assistant's current recommendation batch as library tracks and drives the actions on
 * them: regenerate, multi-select, saving to an existing or a new playlist, commenting, an info
 * dialog with play and dislike, and a dislike-reason prompt. RecommendationsScreen owns the
 * remembered MutableState holders and passes the holders themselves down to small helpers. The
 * launch helpers read what they need, reset those holders, then start suspend work through
 * feature.launch, usually writing feature.message and calling onReload afterwards. Each dialog is
 * driven only by state: commenting, info, choosePlaylist with a non-empty saving list,
 * createPlaylist, and the controller's reasonTrack.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.platform.ResonanceBackHandler
import kotlin.text.isNotBlank
import kotlin.text.take

/**
 * Returns without drawing when there are no music features or no assistant. Because this happens
 * before ResonanceBackHandler is called, in that case this screen registers no back handling.
 */
@Composable
fun RecommendationsScreen(compact: Boolean, onBack: () -> Unit) {
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // The State object is kept as well as its delegated value, so the lazy content and the info
    // dialog can read it in their own scopes.
    val assistantState = assistant.state.collectAsState()
    val state by assistantState
    // Keeps the order of the recommendation ids and drops ids that are missing from the library.
    // With ids [a, x, b] and x absent, the list is [a, b].
    val tracks = state.recommendations.trackIds.mapNotNull { id -> feature.library.firstOrNull { it.id == id } }
    // Tracks waiting for a playlist target. saveSelection fills it; the chooser's dismissal and
    // each save launch empty it.
    val saving = remember { mutableStateOf<List<Track>>(emptyList()) }
    val choosePlaylist = remember { mutableStateOf(false) }
    val createPlaylist = remember { mutableStateOf(false) }
    val playlistName = remember { mutableStateOf("") }
    // Multi-select mode; selected holds the chosen track ids and is cleared whenever the mode is
    // toggled.
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // info and commenting each keep their dialog open while they hold a track.
    val info = remember { mutableStateOf<Track?>(null) }
    val commenting = remember { mutableStateOf<Track?>(null) }
    val commentDraft = remember { mutableStateOf("") }
    // While the assistant task runs, regenerate, select, save and the dialog actions are disabled,
    // and the progress row is shown.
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
        // A blank createdDate hides the last-batch line, together with the cooldown days from
        // settings.
        if (state.recommendations.createdDate.isNotBlank()) Text("上次推荐：${state.recommendations.createdDate} · 近 ${feature.settings.recommendationCooldownDays} 天不重复", style = MaterialTheme.typography.labelMedium)
        if (feature.settings.recommendationsEnabled) RecommendationScheduleStatus(feature)
        // Regenerate forces a new batch and then reloads, and is enabled only when recommendations
        // are turned on. Toggling multi-select also clears the selection. Save is allowed in
        // selection mode only when something is selected; outside that mode it takes every shown
        // track.
        Row(verticalAlignment = Alignment.Top) { TextButton(onClick = { feature.launch { assistant.recommend(force = true); feature.onReload() } }, enabled = feature.settings.recommendationsEnabled && !busy) { Icon(Icons.Rounded.Refresh, contentDescription = null); Spacer(Modifier.width(6.dp)); Text("重新生成") }; TextButton(onClick = { selecting.value = !selecting.value; selected.value = emptySet() }, enabled = !busy && tracks.isNotEmpty()) { SelectLabel(selecting) }; TextButton(onClick = { saveSelection(tracks, selecting, selected, saving, choosePlaylist) }, enabled = !busy && tracks.isNotEmpty() && (!selecting.value || selected.value.isNotEmpty())) { Icon(Icons.Rounded.FolderCopy, contentDescription = null); Spacer(Modifier.width(4.dp)); SaveLabel(selecting) } }
        if (!feature.settings.recommendationsEnabled) TextButton(onClick = { feature.onNavigate(LibraryDestination.Settings) }) { Icon(Icons.Rounded.Settings, contentDescription = null); Spacer(Modifier.width(6.dp)); Text("去设置") }
        // assistant::cancel is handed to the progress row as its cancel action.
        if (busy) MusicTaskProgress(state.task.progress, assistant::cancel)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The holders themselves are passed rather than their values, so the row content can
            // change selection, comment and info state.
            recommendationsLazyContent(tracks, feature, assistant, busy, selecting, selected, assistantState, commentDraft, commenting, saving, choosePlaylist, info)
        }
    }
    // The dialog is open while commenting holds a track. The draft holder is shared between the
    // editor and the save button, which reads it at tap time.
    commenting.value?.let { track ->
        FrostedAlertDialog(onDismissRequest = { commenting.value = null }, title = { commentTitle(track) }, text = { commentEditor(commentDraft) }, confirmButton = { sendCommentButton(feature, assistant, track, busy, commentDraft, commenting) }, dismissButton = { cancelCommentButton(commenting) })
    }
    // The daily recommendations playlist itself is not offered as a target.
    if (choosePlaylist.value && saving.value.isNotEmpty()) { BatchAddToPlaylistDialog(playlists = feature.playlists.filter { it.id != "resonance-daily-recommendations" }, trackCount = saving.value.size, onDismiss = { choosePlaylist.value = false; saving.value = emptyList() }, onConfirm = { playlistId -> launchSimilarTracks(feature, saving, choosePlaylist, selecting, selected, assistant, playlistId) }, onCreate = { choosePlaylist.value = false; createPlaylist.value = true; playlistName.value = "" }) }
    // The name is capped at 80 characters while typed; the assistant trims it and makes a new
    // playlist of the tracks being saved.
    if (createPlaylist.value) FrostedAlertDialog(onDismissRequest = { createPlaylist.value = false }, title = { Text("从推荐创建歌单") }, text = { recommendationsPlaylistNameField(playlistName) }, confirmButton = { recommendationsConfirmButton(feature, assistant, saving, playlistName, createPlaylist, selecting, selected) }, dismissButton = { recommendationsCancelButton(createPlaylist) })
    // A track's version and source, with play and dislike; dislike removes the audio.
    info.value?.let { track -> FrostedAlertDialog(onDismissRequest = { info.value = null }, title = { InfoTitle(track) }, text = { recommendationsTrackDetails(track, assistantState) }, confirmButton = { InfoPlayButton(feature, assistant, track, busy, info) }, dismissButton = { InfoActionsRow(feature, track, busy, info) }) }
    // Dislike keeps the track here so its reason can be asked for; the reason steers later batches.
    feature.reasonTrack?.let { track -> DislikeReasonDialog(feature, assistant, track) }
}

/**
 * The reason is keyed on the track, so a prompt for a different track starts empty. Input is cut
 * at 1000 characters, and Save stays disabled until the text is non-blank. Both buttons clear
 * reasonTrack first; Save then records the trimmed reason in the background, while Skip records
 * nothing.
 */
@Composable
private fun DislikeReasonDialog(feature: MusicFeatureController, assistant: MusicAssistantServices, track: Track) {
    var reason by remember(track) { mutableStateOf("") }
    FrostedAlertDialog(
        onDismissRequest = { feature.reasonTrack = null },
        title = { Text("为什么不喜欢「${track.title}」") },
        text = { OutlinedTextField(value = reason, onValueChange = { reason = it.take(1000) }, modifier = Modifier.fillMaxWidth(), label = { Text("原因") }, minLines = 2) },
        confirmButton = { TextButton(onClick = { feature.reasonTrack = null; feature.launch { assistant.recordDislikeReason(track, reason.trim()) } }, enabled = reason.isNotBlank()) { Text("保存") } },
        dismissButton = { TextButton(onClick = { feature.reasonTrack = null }) { Text("跳过") } },
    )
}

/**
 * Thin accessors over the state holders, used by saveSelection and the label composables.
 */
fun setSavingTracks(saving: MutableState<List<Track>>, list: List<Track>) {
    saving.value = list
}

fun savingTracks(saving: MutableState<List<Track>>): List<Track> = saving.value

fun setChoosePlaylist(choosePlaylist: MutableState<Boolean>, v: Boolean) {
    choosePlaylist.value = v
}

fun isSelecting(selecting: MutableState<Boolean>): Boolean = selecting.value

fun selectedIds(selected: MutableState<Set<String>>): Set<String> = selected.value

/**
 * Opens the chooser only for a non-empty list. For example, if selection mode is on and none of
 * the selected ids matches a shown track, saving becomes empty and choosePlaylist stays false.
 */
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
    // Reads saving back after writing it, so the flag reflects exactly the list just stored.
    setChoosePlaylist(choosePlaylist, savingTracks(saving).isNotEmpty())
}

/**
 * The label follows the mode: it offers to cancel the selection while selecting, and multi-select
 * otherwise.
 */
@Composable
private fun RowScope.SelectLabel(selecting: MutableState<Boolean>) {
    Text(if (isSelecting(selecting)) "取消选择" else "多选")
}

/**
 * The label reads as add to playlist while selecting and as save all otherwise, matching which
 * tracks saveSelection takes.
 */
@Composable
private fun RowScope.SaveLabel(selecting: MutableState<Boolean>) {
    Text(if (isSelecting(selecting)) "加入歌单" else "保存全部")
}

/**
 * Shows the controller's latest message, such as the text returned by a save.
 */
@Composable
private fun LazyItemScope.RecommendationsFeatureMessage(feature: MusicFeatureController) {
    Text(feature.message, color = MaterialTheme.colorScheme.primary)
}

/**
 * Takes a copy of the ids before clearing saving and the selection, so the launched work keeps its
 * list even though the state is reset at once. The chosen playlist id is passed on as trackId.
 */
private fun launchSimilarTracks(
    feature: MusicFeatureController,
    saving: androidx.compose.runtime.MutableState<List<Track>>,
    choosePlaylist: androidx.compose.runtime.MutableState<Boolean>,
    selecting: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Set<String>>,
    assistant: MusicAssistantServices,
    selectedTrackId: String,
) {
    val selectedIds = saving.value.map { it.id }
    choosePlaylist.value = false
    saving.value = emptyList()
    selecting.value = false
    selected.value = emptySet()
    feature.launch(
        SimilarTracksLaunch(
            feature = feature,
            assistant = assistant,
            selectedIds = selectedIds,
            trackId = selectedTrackId,
        )
    )
}

/**
 * Follows the same order as the existing-playlist path: copy the ids and the typed name, close the
 * dialog, clear the selection, then launch with those copies.
 */
private fun launchPlaylistCreation(
    feature: MusicFeatureController,
    saving: androidx.compose.runtime.MutableState<List<Track>>,
    playlistName: androidx.compose.runtime.MutableState<String>,
    createPlaylist: androidx.compose.runtime.MutableState<Boolean>,
    selecting: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<Set<String>>,
    assistant: MusicAssistantServices,
) {
    val selectedIds = saving.value.map { it.id }
    val name = playlistName.value
    createPlaylist.value = false
    saving.value = emptyList()
    selecting.value = false
    selected.value = emptySet()
    feature.launch(
        PlaylistCreationLaunch(
            feature = feature,
            assistant = assistant,
            selectedIds = selectedIds,
            playlistName = name,
        )
    )
}

// Playlist names are capped at 80 characters.
private fun androidx.compose.runtime.MutableState<String>.updatePlaylistName(it: String) {
    value = it.take(80)
}

/**
 * Closes the info dialog before the play work is launched.
 */
private fun playTrackFromInfo(
    feature: MusicFeatureController,
    info: androidx.compose.runtime.MutableState<Track?>,
    assistant: MusicAssistantServices,
    track: Track,
) {
    info.value = null
    feature.launch(TrackPlayLaunch(assistant, track, feature))
}

/**
 * Closes the info dialog and then hands the track to feature.dislike.
 */
private fun dislikeTrackFromInfo(
    feature: MusicFeatureController,
    track: Track,
    info: androidx.compose.runtime.MutableState<Track?>,
) {
    info.value = null
    feature.dislike(track)
}

/**
 * Disabled while the assistant task runs.
 */
@Composable
private fun InfoPlayButton(feature: MusicFeatureController, assistant: MusicAssistantServices, track: Track, busy: Boolean, info: androidx.compose.runtime.MutableState<Track?>) {
    TextButton(onClick = { playTrackFromInfo(feature, info, assistant, track) }, enabled = !busy) { Text("Play") }
}

/**
 * Dislike is disabled while busy, but Close always works.
 */
@Composable
private fun InfoActionsRow(feature: MusicFeatureController, track: Track, busy: Boolean, info: androidx.compose.runtime.MutableState<Track?>) {
    Row {
        TextButton(onClick = { dislikeTrackFromInfo(feature, track, info) }, enabled = !busy) { Text("Dislike") }
        TextButton(onClick = { info.value = null }) { Text("Close") }
    }
}

@Composable
private fun InfoTitle(track: Track) {
    Text(track.title)
}

/**
 * Save stays disabled until the name is non-blank, so a name of only spaces cannot be submitted.
 */
@Composable private fun recommendationsConfirmButton(feature: MusicFeatureController, assistant: MusicAssistantServices, saving: MutableState<List<Track>>, playlistName: MutableState<String>, createPlaylist: MutableState<Boolean>, selecting: MutableState<Boolean>, selected: MutableState<Set<String>>) { TextButton(onClick = { launchPlaylistCreation(feature, saving, playlistName, createPlaylist, selecting, selected, assistant) }, enabled = playlistName.playlistNameValue.isNotBlank()) { Text("保存") } }
/**
 * Cancel only closes the name dialog and leaves the saving list as it is.
 */
@Composable private fun recommendationsCancelButton(createPlaylist: MutableState<Boolean>) { TextButton(onClick = { createPlaylist.createPlaylistValue = false }) { Text("取消") } }
/**
 * Each edit goes through updatePlaylistName rather than straight into the state, so the field
 * shows whatever that function stores.
 */
@Composable private fun recommendationsPlaylistNameField(playlistName: MutableState<String>) { OutlinedTextField(value = playlistName.playlistNameValue, onValueChange = { playlistName.updatePlaylistName(it) }, label = { Text("歌单名称") }, singleLine = true) }

/**
 * The origin comes from the current assistant state, and the warning text sits under the source
 * details.
 */
@Composable private fun recommendationsTrackDetails(track: Track, state: State<MusicAssistantState>) { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { TrackSourceDetails(track, state.stateValue.origins[track.id]); Text("不喜欢会删除实际音频并移出所有歌单，包括已保存的歌曲。", style = MaterialTheme.typography.bodySmall) } }

// Read and write access to the screen's state holders.
private var MutableState<List<Track>>.savingValue: List<Track> get() = value; set(v) { value = v }
private var MutableState<Boolean>.choosePlaylistValue: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.createPlaylistValue: Boolean get() = value; set(v) { value = v }
private var MutableState<String>.playlistNameValue: String get() = value; set(v) { value = v }
private var MutableState<Boolean>.selectingValue: Boolean get() = value; set(v) { value = v }
private var MutableState<Set<String>>.selectedValue: Set<String> get() = value; set(v) { value = v }
private var MutableState<Track>.infoValue: Track get() = value; set(v) { value = v }
private var MutableState<Track>.commentingValue: Track get() = value; set(v) { value = v }
private var MutableState<String>.commentDraftValue: String get() = value; set(v) { value = v }
private val State<MusicAssistantState>.stateValue: MusicAssistantState get() = value

/**
 * Emits a help item when there are no tracks, then one item per track, then a trailing message
 * item when feature.message is non-blank.
 */
fun LazyListScope.recommendationsLazyContent(
    tracks: List<Track>,
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    busy: Boolean,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    state: State<MusicAssistantState>,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>,
    saving: MutableState<List<Track>>,
    choosePlaylist: MutableState<Boolean>,
    info: MutableState<Track?>
) {
    if (tracks.isEmpty()) {
        item { RecommendationHelp() }
    }

    // The row content is built once per call and then invoked for each index with the item scope.
    val row = RecommendationItemContent(
            tracks,
            feature,
            assistant,
            busy,
            tracks,
            selecting,
            selected,
            state,
            commentDraft,
            commenting,
            saving,
            choosePlaylist,
            info
        )
    // Items are addressed by index. The key and the content type are each built from a selector
    // together with the tracks list.
    items(
        tracks.size,
        key = RecommendationItemKey({ it.id }, tracks),
        contentType = RecommendationItemContentType({ null }, tracks),
    ) { row(this, it) }

    // A blank message adds no item.
    if (feature.message.isNotBlank()) {
        item { RecommendationsFeatureMessage(feature) }
    }
}

/**
 * Copies the draft and closes the dialog before launching, so the saved text is exactly what was
 * shown at tap time. The draft itself is not cleared here. An empty draft is sent as it is, which
 * the counter text presents as deleting the comment.
 */
private fun submitComment(
    feature: MusicFeatureController,
    commentDraft: MutableState<String>,
    commenting: MutableState<Track?>,
    assistant: MusicAssistantServices,
    track: Track
) {
    val comment = commentDraft.value
    commenting.value = null
    feature.launch {
        // The message is set only once the save has returned.
        saveComment(assistant, track, comment)
        feature.message = "评论已保存。"
    }
}

/**
 * take(500) cuts longer input instead of rejecting it; pasting 520 characters keeps the first 500.
 */
private fun onCommentDraftChange(commentDraft: MutableState<String>, it: String) {
    // Comments are capped at 500 characters
    commentDraft.value = it.take(500)
}

@Composable
private fun commentCounter(commentDraft: MutableState<String>) {
    // Counts the draft with String.length, the same unit take(500) uses.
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
    // Remembered per feature, assistant and track. The state holders are the same remembered
    // objects for the screen's life.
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
        // Remembered without keys, which relies on commentDraft staying the same holder.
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

/**
 * Suspends until the assistant call returns, which is why submitComment's message comes only
 * afterwards.
 */
private suspend fun saveComment(assistant: MusicAssistantServices, track: Track, value: String) {
    assistant.saveRecommendationComment(track, value)
}

@Composable
private fun RecommendationHelp() {
    Text("还没有推荐。在设置里开启每日推荐并配置 AI 连接或歌源后，点“重新生成”或等待自动推荐；点赞、踩和评论会影响下一批。", color = ResonanceColors.muted, style = MaterialTheme.typography.bodyMedium)
}

/** Lists the user's playlists for the tracks being saved; a new playlist goes through onCreate. */
@Composable
private fun BatchAddToPlaylistDialog(playlists: List<Playlist>, trackCount: Int, onDismiss: () -> Unit, onConfirm: (String) -> Unit, onCreate: () -> Unit) {
    // The list is capped at 360 dp and scrolls beyond that. Tapping a row confirms at once with
    // its playlist id, and the confirm slot holds the create action instead.
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("把 $trackCount 首加入歌单") },
        text = {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // With no playlists only a hint shows, which leaves create as the way forward.
                if (playlists.isEmpty()) item { Text("还没有自建歌单，可以新建一个。", style = MaterialTheme.typography.bodySmall) }
                items(playlists, key = { it.id }) { playlist ->
                    TextButton(onClick = { onConfirm(playlist.id) }, modifier = Modifier.fillMaxWidth()) { Text("${playlist.name} · ${playlist.tracks.size} 首", Modifier.weight(1f)) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onCreate) { Text("新建歌单") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

// Saves the tracks into an existing playlist; trackId is the id of the chosen playlist.
private class SimilarTracksLaunch(
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val selectedIds: List<String>,
    private val trackId: String,
) : suspend () -> Unit {
    /**
     * The message is the text saveToPlaylist returns, and the reload runs after it.
     */
    override suspend fun invoke() {
        feature.message = assistant.saveToPlaylist(selectedIds, trackId)
        feature.onReload()
    }
}

// Makes a new playlist of the tracks under the given name.
private class PlaylistCreationLaunch(
    private val feature: MusicFeatureController,
    private val assistant: MusicAssistantServices,
    private val selectedIds: List<String>,
    private val playlistName: String,
) : suspend () -> Unit {
    /**
     * Passes the name as newName instead of a playlist id.
     */
    override suspend fun invoke() {
        feature.message = assistant.saveToPlaylist(selectedIds, newName = playlistName)
        feature.onReload()
    }
}

// Plays just this track; a released download is fetched again first.
private class TrackPlayLaunch(
    private val assistant: MusicAssistantServices,
    private val track: Track,
    private val feature: MusicFeatureController,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null or blank sourceUri picks the restore branch. The restored track is used, and
        // onReload runs before playback starts.
        val playable = if (track.sourceUri.isNullOrBlank()) assistant.restoreDownload(track.id).also { feature.onReload() } else track
        // Passing a one-item list makes the queue this track alone.
        feature.onPlay(playable, listOf(playable))
    }
}
