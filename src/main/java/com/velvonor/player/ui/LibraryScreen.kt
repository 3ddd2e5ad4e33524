/*
 * LibraryScreen works on MutableState holders owned by its caller. It reads the track, playlist
 * and player state, writes updated lists straight back into them, and passes the same holders to
 * root-package actions such as deleteTrackAndRefresh, batchDeleteTracks, refreshLibrary and
 * startBatchEnrich. Playlist writes are queued through PersistenceQueue after the in-memory value
 * changes, so the UI updates before the save runs. Local state chooses the tab, an open detail
 * list, the search query, multi-select and two dialogs. An open detail list replaces the tab row
 * and its content entirely. Both the single and the batch delete go through a confirmation dialog
 * that holds the candidate tracks and the deletion to run.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.ShufflePlaybackStarter
import com.velvonor.player.withTracks
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.batchDeleteTracks
import com.velvonor.player.cancelImportAction
import com.velvonor.player.deleteTrackAndRefresh
import com.velvonor.player.refreshLibrary
import com.velvonor.player.startBatchEnrich
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.util.LibrarySearchIndex
import kotlinx.coroutines.launch

/**
 * The library page: tracks, playlists, albums and artists, each opening a detail list, with import,
 * search and multi-select delete. Every change goes through the root package's library actions.
 */
@Composable
internal fun LibraryScreen(
    importedTracks: MutableState<List<Track>>,
    playlists: MutableState<List<Playlist>>,
    playerState: MutableState<PlayerState>,
    session: PlaybackSession,
    services: PlatformServices,
    persistence: PersistenceQueue,
    operationInProgress: MutableState<Boolean>,
    initialLoadInProgress: MutableState<Boolean>,
    customQueue: MutableState<List<Track>?>,
    importMessage: MutableState<String?>,
    onImport: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(LibraryTab.Tracks) }
    var detail by remember { mutableStateOf<LibraryDetail?>(null) }
    // When a tutorial is present, each new locationRequest switches to the tab whose enum name
    // equals the step's tab string and closes any detail list. A step with no tab, or a tab name
    // that matches no entry, leaves the page as it is.
    val tutorial = LocalTutorial.current
    // A tutorial step names the tab its control is on.
    LaunchedEffect(tutorial?.locationRequest) { LibraryTab.entries.firstOrNull { it.name == tutorial?.step?.tab }?.let { tab = it; detail = null } }
    var query by remember { mutableStateOf("") }
    // Ids of the tracks picked in multi-select. Each change replaces the set instead of mutating
    // it.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    var selecting by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    val tracks = importedTracks.value
    val player = playerState.value
    // Tapping a row starts that track with the list it was tapped in as the queue.
    val onTrackSelected: (Track, List<Track>) -> Unit = { track, queue -> session.startTrack(track, queue) }
    // Audio is deleted only after the question the assistant's deletion asks: the tracks and the delete.
    var confirmDelete by remember { mutableStateOf<Pair<List<Track>, () -> Unit>?>(null) }
    // A single delete only stores the track and its deletion. Nothing is removed until the dialog
    // is confirmed; then operationInProgress is raised before the coroutine starts, so the import
    // buttons disable at once.
    val onDelete: (Track) -> Unit = { track ->
        confirmDelete = listOf(track) to {
            operationInProgress.value = true
            scope.launch {
                deleteTrackAndRefresh(track, services, playerState, importMessage, customQueue, playlists, importedTracks, persistence, operationInProgress)
            }
        }
    }
    val onFavorite: (Track) -> Unit = { track ->
        scope.launch {
            // The track is re-read from the current library, so repeated taps flip the latest
            // favourite flag rather than the one captured in the row.
            val current = importedTracks.value.firstOrNull { it.id == track.id } ?: track
            val updated = current.copy(isFavorite = !current.isFavorite)
            // The change is written through services before any in-memory copy is updated.
            services.updateTracks(listOf(updated))
            importedTracks.value = importedTracks.value.map { if (it.id == track.id) updated else it }
            customQueue.value = customQueue.value?.map { if (it.id == track.id) updated else it }
            // Playlists hold their own track copies, so each playlist containing the track gets
            // the new flag. The playlists are rebuilt and saved only when at least one of them
            // contains the track.
            if (playlists.value.any { p -> p.tracks.any { it.id == track.id } }) {
                val nextPlaylists = playlists.value.map { p ->
                    if (p.tracks.none { it.id == track.id }) p
                    else p.withTracks(p.tracks.map { if (it.id == track.id) it.copy(isFavorite = updated.isFavorite) else it })
                }
                playlists.value = nextPlaylists
                persistence.submit { services.savePlaylists(nextPlaylists) }
            }
            // The player's current track is replaced too when it is the toggled one.
            if (playerState.value.currentTrack?.id == track.id) playerState.value = playerState.value.copy(currentTrack = updated)
        }
    }
    // Adding appends the track and then de-duplicates by id, so adding it twice keeps a single
    // copy. Removing drops every entry with that id. Other playlists pass through unchanged, and
    // the new list is saved through the persistence queue.
    val onMembership: (Track, Playlist, Boolean) -> Unit = { track, playlist, include ->
        val next = playlists.value.map {
            if (it.id != playlist.id) it
            else it.withTracks(if (include) (it.tracks + track).distinctBy(Track::id) else it.tracks.filterNot { t -> t.id == track.id })
        }
        playlists.value = next
        persistence.submit { services.savePlaylists(next) }
    }
    val toggleSelect: (String) -> Unit = { id -> selected.value = if (id in selected.value) selected.value - id else selected.value + id }
    // Esc leaves multi-select first, then a detail list.
    ResonanceBackHandler(enabled = detail != null) { detail = null }
    ResonanceBackHandler(enabled = selecting) { selecting = false; selected.value = emptySet() }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("曲库", style = MaterialTheme.typography.headlineSmall, color = ResonanceColors.textPrimary, modifier = Modifier.weight(1f))
            Button({ onImport(false) }, enabled = !operationInProgress.value) { Text("导入音乐") }
            OutlinedButton({ onImport(true) }, enabled = !operationInProgress.value) { Text("导入并转为 MP3") }
            // Refresh is never disabled, not even while an operation is in progress.
            OutlinedButton({ scope.launch { refreshLibrary(null, services, importedTracks, playlists) } }) { Text("刷新") }
            // Shuffle plays the whole library, not the search results.
            OutlinedButton({ ShufflePlaybackStarter(session)(tracks) }) { Text("随机播放") }
            // Toggling multi-select either way clears the selection.
            OutlinedButton({ selecting = !selecting; selected.value = emptySet() }) { Text(if (selecting) "完成" else "多选") }
            if (selecting && selected.value.isNotEmpty()) {
                // Candidates are taken in library order from the ids selected at tap time. The
                // selection is cleared only when the delete is confirmed.
                TextButton({
                    val candidates = tracks.filter { it.id in selected.value }
                    confirmDelete = candidates to {
                        selected.value = emptySet()
                        scope.launch {
                            batchDeleteTracks(services, candidates, operationInProgress, playerState, importMessage, customQueue, playlists, importedTracks, persistence)
                        }
                    }
                }) { Text("删除所选 (${selected.value.size})") }
                // Enrichment starts without confirmation and keeps the selection.
                TextButton({
                    val candidates = tracks.filter { it.id in selected.value }
                    scope.launch { startBatchEnrich(services, candidates, importedTracks, operationInProgress, importMessage) }
                }, enabled = !operationInProgress.value) { Text("智能补全所选") }
            }
        }
        // Progress shows during a library operation or during the first load. The bar is always
        // indeterminate, and the detail row appears only when the import flow holds a value.
        if (operationInProgress.value || initialLoadInProgress.value) {
            // remember(services) reads importProgress once for each services instance, as
            // ImportScreen does.
            val progress = remember(services) { services.importProgress }.collectAsState().value
            LinearProgressIndicator(Modifier.fillMaxWidth())
            progress?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count is printed even when total is 0.
                    Text("${it.stage} ${it.fileName} ${it.completed}/${it.total}", color = ResonanceColors.muted, modifier = Modifier.weight(1f))
                    TextButton(cancelImportAction(services)) { Text("取消导入") }
                }
            }
        }
        val open = detail
        if (open != null) {
            // Detail lists are rebuilt from current data on every composition. A playlist that no
            // longer exists opens under the fallback name with no tracks, and album and artist
            // lists match by exact string.
            val (title, list) = when (open) {
                LibraryDetail.Favorites -> "收藏" to tracks.filter { it.isFavorite }
                is LibraryDetail.PlaylistDetail -> playlists.value.firstOrNull { it.id == open.playlistId }.let { (it?.name ?: "歌单") to it?.tracks.orEmpty() }
                is LibraryDetail.AlbumDetail -> open.album to tracks.filter { it.album == open.album }
                is LibraryDetail.ArtistDetail -> open.artist to tracks.filter { it.artist == open.artist }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton({ detail = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text(title, style = MaterialTheme.typography.titleLarge, color = ResonanceColors.textPrimary)
                TextButton({ ShufflePlaybackStarter(session)(list) }) { Text("随机播放") }
            }
            // Only tracks with a sourceUri count as playable. The row builder receives both the
            // full list and the playable subset.
            val playable = list.filter { it.sourceUri != null }
            val row = LibraryDetailViewItemContent(
                list, player, selected.value, onTrackSelected, playable, playlists.value, onMembership, onDelete, onFavorite,
                selecting, toggleSelect, { session.playNext(it) },
            )
            LazyColumn { items(list.size, key = { list[it].id }) { row(this, it) } }
            // An open detail list ends the column here, so the tabs, search and grids are not
            // drawn beneath it.
            return@Column
        }
        TabRow(selectedTabIndex = tab.ordinal) {
            LibraryTab.entries.forEach { entry -> Tab(selected = tab == entry, onClick = { tab = entry }, text = { Text(entry.label) }) }
        }
        when (tab) {
            LibraryTab.Tracks -> {
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("搜索歌名、歌手或专辑") })
                // The search index is rebuilt in a coroutine whenever the track list changes, and
                // it stays null until it is ready.
                val index by produceState<LibrarySearchIndex?>(null, tracks) { value = buildSearchIndex(tracks) }
                // Results start as the full list. A blank query or an index not yet built shows
                // every track; otherwise searchLocal runs on the tracks and the index together.
                val filtered by produceState(tracks, tracks, index, query) { value = index?.takeIf { query.isNotBlank() }?.let { searchLocal(tracks to it, query) } ?: tracks }
                // The empty-library hint waits until the first load has finished, so a library
                // that is still loading isn't reported as empty.
                if (tracks.isEmpty() && !initialLoadInProgress.value) {
                    ResonanceEmpty(Icons.Default.LibraryMusic, "曲库还是空的", "点击“导入音乐”选择文件夹或文件，或把音乐拖进窗口")
                }
                val playable = filtered.filter { it.sourceUri != null }
                // The id of the first playable filtered track is passed along. It is null when no
                // result has a source.
                val row = TrackListItemContent(
                    filtered, player, selected.value, playable.firstOrNull()?.id, onTrackSelected, playable, playlists.value,
                    onMembership, onDelete, onFavorite, selecting, toggleSelect, { session.playNext(it) },
                )
                LazyColumn { items(filtered.size, key = { filtered[it].id }) { row(this, it) } }
            }
            LibraryTab.Playlists -> PlaylistListTab(
                playlists = playlists.value,
                onOpenPlaylist = { detail = LibraryDetail.PlaylistDetail(it.id) },
                onCreatePlaylist = { creating = true },
                favoriteCount = tracks.count { it.isFavorite },
                onOpenFavorites = { detail = LibraryDetail.Favorites },
                contentPadding = PaddingValues(4.dp),
            )
            LibraryTab.Albums, LibraryTab.Artists -> {
                val artist = tab == LibraryTab.Artists
                // Groups are keyed by the exact artist or album string and sorted by it. Each name
                // is also the grid item key, and grouping makes it unique within the tab.
                val groups = tracks.groupBy { if (artist) it.artist else it.album }.toList().sortedBy { it.first }
                val card = CollectionGridItem(groups, { name -> detail = if (artist) LibraryDetail.ArtistDetail(name) else LibraryDetail.AlbumDetail(name) }, artist)
                LazyVerticalGrid(GridCells.Adaptive(160.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(groups.size, key = { groups[it].first }) { card(this, it) }
                }
            }
        }
    }
    // The dialog lists exactly the tracks captured when delete was tapped. Confirming clears the
    // prompt before running the stored deletion.
    confirmDelete?.let { (candidates, delete) ->
        com.velvonor.player.design.FrostedAlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("确认删除所选音频 (${candidates.size} 首)") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("以下具体文件将永久删除，并从音乐库和全部歌单移除。此操作不可撤销。")
                    LazyColumn(Modifier.heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(candidates, key = { it.id }) { AssistantAudioDeletionTrackRow(it) }
                    }
                }
            },
            confirmButton = { TextButton({ confirmDelete = null; delete() }) { AudioDeletionConfirmLabel() } },
            dismissButton = { TextButton({ confirmDelete = null }) { AudioDeletionDismissLabel() } },
        )
    }
    if (creating) {
        // The name field is remembered inside the if block, so each new dialog starts empty.
        var name by remember { mutableStateOf("") }
        com.velvonor.player.design.FrostedAlertDialog(
            onDismissRequest = { creating = false },
            title = { Text("新建歌单") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("歌单名称") }) },
            confirmButton = {
                TextButton({
                    // A new playlist gets an id built from the current time in milliseconds, the
                    // trimmed name, a fixed subtitle, an empty track list and the untrimmed name's
                    // hash code as its last argument. The list is saved after the in-memory
                    // update.
                    val next = playlists.value + Playlist("user-${System.currentTimeMillis()}", name.trim(), "0 首 · 自建歌单", emptyList(), name.hashCode())
                    playlists.value = next
                    persistence.submit { services.savePlaylists(next) }
                    creating = false
                }, enabled = name.isNotBlank()) { Text("创建") }
            },
            dismissButton = { TextButton({ creating = false }) { Text("取消") } },
        )
    }
}
