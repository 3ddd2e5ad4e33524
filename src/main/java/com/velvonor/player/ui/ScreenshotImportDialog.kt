/*
 * Shows a near-full-screen dialog for reviewing playlists recognised from screenshots. In it the
 * user renames lists, edits and ticks tracks, and the edits autosave to the assistant after a
 * short pause. The edits live in two remembered states keyed by the draft id: the playlist list,
 * and the set of (list, track) index pairs. Both states are handed to each per-track editor.
 * Confirming passes only the ticked tracks of lists that keep at least one. Re-recognising picks
 * new images before discarding the draft, and the footer buttons are disabled while an assistant
 * task runs.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.velvonor.player.design.resonanceGlass
import com.velvonor.player.model.ScreenshotImportDraft
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.model.SongRequest

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

@Composable
fun ScreenshotImportDialog(draft: ScreenshotImportDraft) {
    // Returns without drawing anything when no feature controller or assistant is provided, so the
    // dialog does not appear at all.
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    val state by assistant.state.collectAsState()
    // Keyed on draft.id, so a new draft resets the edits while a re-emitted draft with the same id
    // keeps the user's unsaved changes.
    val listsState = remember(draft.id) { mutableStateOf(draft.playlists) }
    var lists by listsState
    // Restore the saved selection; without one, every track starts selected
    val selectedState = remember(draft.id) {
        // Saved keys are "list:track" strings, and the != false test makes a null saved set select
        // every track; with no saved set and lists of 2 and 3 tracks, selected holds 5 pairs.
        mutableStateOf(draft.playlists.flatMapIndexed { li, p -> p.tracks.indices.filter { draft.selectedTracks?.contains("$li:$it") != false }.map { li to it } }.toSet())
    }
    var selected by selectedState
    // Recomputed on each composition: selection {(0,1),(1,0)} over lists of 3 and 2 tracks gives
    // list 0 with its second track and list 1 with its first, and a list with nothing ticked is
    // dropped entirely.
    val chosen = lists.mapIndexedNotNull { li, p ->
        val tracks = p.tracks.filterIndexed { ti, _ -> li to ti in selected }
        p.copy(tracks = tracks).takeIf { it.tracks.isNotEmpty() }
    }
    // Confirm stays disabled until at least one track is chosen, every chosen list has a name, and
    // every chosen track has a title and artist; unticked tracks are not checked.
    val valid = chosen.isNotEmpty() && chosen.all { p ->
        p.name.isNotBlank() && p.tracks.all { it.title.isNotBlank() && it.artist.isNotBlank() }
    }
    // Serialises the selection back to "list:track" strings, the same form read when restoring.
    fun snapshot() = draft.copy(playlists = lists, selectedTracks = selected.map { "${it.first}:${it.second}" }.toSet())
    // Debounced autosave of the edited draft
    LaunchedEffect(lists, selected) {
        delay(300)
        try {
            assistant.saveScreenshotImportDraft(snapshot())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The failure is reported only while the assistant still holds this draft, so a save
            // racing a discard or replacement stays silent.
            if (assistant.state.value.screenshotDraft?.id == draft.id) feature.message = "草稿保存失败：${error.message}"
        }
    }
    // Names are cut to 80 characters as they are typed.
    fun updateList(list: Int, name: String) { lists = lists.mapIndexed { index, p -> if (index == list) p.copy(name = name.take(80)) else p } }
    fun dismiss() {
        // Dismissing during a running task does nothing and the dialog stays open; otherwise the
        // draft id is hidden only after the save returns.
        if (!state.task.running) feature.launch { assistant.saveScreenshotImportDraft(snapshot()); feature.hiddenScreenshotDraftId = draft.id }
    }
    Dialog(onDismissRequest = ::dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).widthIn(max = 760.dp).fillMaxHeight(0.92f).resonanceGlass(MaterialTheme.shapes.large),
            shape = MaterialTheme.shapes.large,
            color = Color.Transparent,
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("核对截图歌单", style = MaterialTheme.typography.headlineSmall)
                Text("已选择 ${selected.size} 首 · ${draft.recognition}。可编辑歌名、歌手和专辑；确认后再匹配本地或下载。", style = MaterialTheme.typography.bodySmall)
                Row {
                    // Selects every track of every list by index pair.
                    TextButton(onClick = { selected = lists.flatMapIndexed { li, p -> p.tracks.indices.map { li to it } }.toSet() }) { Text("全选") }
                    TextButton(onClick = { selected = emptySet() }) { Text("全不选") }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    lists.forEachIndexed { listIndex, list ->
                        item(key = "header-$listIndex", contentType = "header") {
                            OutlinedTextField(
                                value = list.name,
                                onValueChange = { updateList(listIndex, it) },
                                label = { Text("歌单名称") },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                            )
                        }
                        // Keys combine list and track index; since tracks are never reordered,
                        // each key keeps pointing at the same row.
                        itemsIndexed(list.tracks, key = { index, _ -> "$listIndex-$index" }) { index, request ->
                            SongRequestEditor(request, listsState, listIndex, index, listIndex to index, selectedState, feature)
                        }
                    }
                }
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Runs through feature.launch rather than the dialog's own composition scope.
                    TextButton(onClick = { feature.launch { checkScreenshotImport(assistant, feature) } }, enabled = !state.task.running) { Text("重新识别") }
                    TextButton(onClick = { feature.launch(DiscardScreenshotImport(assistant)) }, enabled = !state.task.running) { Text("放弃草稿") }
                    TextButton(onClick = ::dismiss, enabled = !state.task.running) { Text("稍后处理") }
                    // chosen is captured when clicked, so the import receives exactly the lists
                    // and tracks ticked at that moment.
                    Button(onClick = { feature.launch(ConfirmScreenshotImport(assistant, draft, chosen, feature)) }, enabled = valid && !state.task.running) {
                        Text("确认导入 ${selected.size} 首")
                    }
                }
            }
        }
    }
}

/** Replaces one song of one list; the screenshot draft's lists are never reordered while editing. */
internal fun change(lists: MutableState<List<ScreenshotPlaylistDraft>>, listIndex: Int, songIndex: Int, value: SongRequest) {
    // Every other list and song is kept as it is, and an out-of-range index changes nothing.
    lists.value = lists.value.mapIndexed { li, p -> if (li == listIndex) p.copy(tracks = p.tracks.mapIndexed { ti, t -> if (ti == songIndex) value else t }) else p }
}

/**
 * Recognises again: new screenshots are chosen first, so a cancelled choice keeps the draft; the
 * old draft is then dropped, since the assistant holds only one at a time.
 */
private suspend fun checkScreenshotImport(assistant: MusicAssistantServices, feature: MusicFeatureController) {
    val images = feature.services.chooseAssistantImages()
    if (images.isEmpty()) return
    DiscardScreenshotImport(assistant)()
    // The new images are sent with an empty message only after the discard has finished.
    assistant.chat("", images)
}
