/*
 * Shows online song candidates for a query and lets the user search, preview, narrow to other
 * sources of the same song, or import a candidate, optionally into a playlist. Results, errors,
 * messages and preview state all come from the music feature, and the assistant's task state
 * decides whether actions are enabled. Importing is a two-step flow: a row's button stores the
 * song in `pending`, and the dialog's confirm button runs the import and the optional playlist
 * save inside `feature.launch`. It then reports the outcome through `feature.message`.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.SourceSong

/**
 * Nothing is rendered when either `LocalMusicFeatures.current` or its assistant is null, because
 * of the two early returns.
 */
@Composable fun OnlineSongSearch(query: String, modifier: Modifier = Modifier) {
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    val musicState by assistant.state.collectAsState()
    var pending by remember { mutableStateOf<SourceSong?>(null) }
    var playlistId by remember { mutableStateOf<String?>(null) }
    var errors by remember { mutableStateOf(mapOf<String,String>()) }
    // This state is keyed on `query`, so editing the query drops alternatives mode, while
    // `pending`, `playlistId` and `errors` keep their values.
    var alternatives by remember(query) { mutableStateOf<SourceSong?>(null) }
    val busy = musicState.task.running
    // Results stay tied to the query they were fetched for. Results for "hello" still show while
    // the field reads " hello ", since the field is trimmed before comparing, but typing "hello2"
    // hides them until a new search.
    val listed = if (query.trim()==feature.onlineResultQuery) feature.onlineResults else emptyList()
    // In alternatives mode, only rows whose title and artist match the chosen song (ignoring case)
    // are kept. Every row from the chosen song's own source is dropped, the chosen row included.
    val visible = alternatives?.let { source ->
        listed.filter { it.title.equals(source.title,true) && it.artist.equals(source.artist,true) && it.sourceId!=source.sourceId }
    } ?: listed
    // Stops the temporary preview when the page is left.
    DisposableEffect(Unit) { onDispose { feature.stopPreview() } }
    Column(modifier=modifier, verticalArrangement=Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
            // Searching clears alternatives mode and the per-song messages before asking the
            // feature for new results. The button is disabled for a blank query or while a task
            // runs.
            Button({ alternatives=null; errors=emptyMap(); feature.searchSources(query) }, enabled=query.isNotBlank() && !busy) { Text("搜索") }
            TextButton({ feature.onNavigate(LibraryDestination.Sources) }) { Text("歌源") }
        }
        Text("内置歌源无需配置 AI。试听会先临时下载音频（最多 64 MB），最多播放 30 秒；会暂停当前播放，离开页面后停止。", style=MaterialTheme.typography.bodySmall)
        // Cancelling from the progress view goes straight to the assistant.
        if (busy) MusicTaskProgress(musicState.task.progress, assistant::cancel)
        if (feature.onlineError.isNotBlank()) Text(feature.onlineError, color=MaterialTheme.colorScheme.error)
        if (feature.message.isNotBlank()) Text(feature.message, style=MaterialTheme.typography.bodySmall)
        if (alternatives!=null) Row(horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.Top) { Text("同歌其他来源", Modifier.weight(1f)); TextButton({ alternatives=null }) { Text("清除") } }
        LazyColumn(Modifier.weight(1f), verticalArrangement=Arrangement.spacedBy(10.dp), contentPadding=PaddingValues(bottom=24.dp)) {
            // The empty-state text is picked in priority order: busy, then alternatives mode. The
            // "nothing found" text appears only when this exact query was searched, is not blank
            // and produced no error; otherwise the user is prompted to search.
            if (visible.isEmpty()) item { Text(if(busy)"正在查找候选…" else if(alternatives!=null)"本次结果没有同歌的其他来源，可以重新搜索或调整歌名、歌手。" else if(listed.isEmpty() && query.trim()==feature.onlineResultQuery && query.isNotBlank() && feature.onlineError.isBlank())"没有找到候选，试试完整歌名和歌手。" else "输入歌名或歌手，点击搜索。") }
            // The row key uses the same "sourceId:id" form as `previewId`, so an id only needs to
            // be unique within its source.
            items(visible, key={"${it.sourceId}:${it.id}"}) { item ->
                RoundedTile(data={SystemIcon(Icons.Filled.Search)}, title={Text(item.title)}, subtitle={Text(listOfNotNull(item.artist,item.album,musicState.sources.firstOrNull { it.id==item.sourceId }?.name ?: item.sourceId).joinToString(" · "))},
                    trailing={Row(horizontalArrangement=Arrangement.spacedBy(4.dp)) {
                        // The switch-source button appears only when at least two listed results
                        // share this title and artist ignoring case. Tapping it enters
                        // alternatives mode for this row.
                        if (listed.count { it.title.equals(item.title,true) && it.artist.equals(item.artist,true) } > 1) TextButton({ alternatives=item }) { Text("换源") }
                        // Preview and locate are mutually exclusive per row: preview is disabled
                        // for the song already previewing, and locate is enabled only for it.
                        IconButton({ feature.startPreview(item) }, enabled=!busy && feature.previewId!="${item.sourceId}:${item.id}", modifier=Modifier.semantics{contentDescription="试听"}) { SystemIcon(Icons.Filled.PlayArrow) }
                        // The locate button is enabled only for the row whose "sourceId:id" equals
                        // `previewId`.
                        IconButton({ feature.onNavigate(LibraryDestination.Playing) }, enabled=!busy && feature.previewId=="${item.sourceId}:${item.id}", modifier=Modifier.semantics{contentDescription="播放器中定位暂时播放"}) { SystemIcon(Icons.Filled.Radio) }
                        Button({ pending=item }, enabled=!busy) { Text("导入") }
                    } } )
            }
        }
    }
    // Confirming copies `playlistId` before clearing `pending`, so the coroutine uses the
    // selection made at click time. A failed playlist save is caught and turned into a
    // partial-success message, and the import counts as success when no playlist was chosen. The
    // final message is stored under the song's id in `errors` and also set on `feature.message`.
    pending?.let { selected ->
        FrostedAlertDialog({pending=null}, { TextButton({val id=playlistId; pending=null; feature.launch { val song=assistant.importSourceSong(selected); var error:String?=null; val playlist=id?.let { selectedId -> runCatching { assistant.saveToPlaylist(listOf(song.id), selectedId) }.onFailure{failure->error=(failure.message?:"保存导入歌曲失败").cleanMessage()} } ?: Result.success(Unit); val msg=if(error==null && playlist.isSuccess) "${song.title} 已导入" else "${song.title} 已导入，但保存到歌单失败：${error ?: (playlist.exceptionOrNull()?.message?:"保存导入歌曲失败").cleanMessage()}"; errors=errors + (song.id to msg); feature.message=msg } }, enabled=!busy){Text("导入")}}, dismissButton={ TextButton({pending=null}){Text("取消")}}, title={Text("导入已选结果")}, text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){Text("${selected.title}\n${selected.artist}\n${selected.album}")
            // The fallback label is shown when `playlistId` is null or matches no current
            // playlist.
            val targetName = feature.playlists.firstOrNull { it.id==playlistId }?.name ?: "仅下载到曲库"
            Text("目标歌单：$targetName")
            // The first entry resets the choice to no playlist. The list leaves out the
            // daily-recommendations playlist id and marks the selected entry with a prefix.
            LazyColumn(modifier=Modifier.heightIn(max=180.dp)) { item { TextButton({playlistId=null}){Text("不加入歌单")} }; items(feature.playlists.filter{it.id!="resonance-daily-recommendations"}, key={it.id}){p-> Text((if(playlistId==p.id)"选中 · " else "")+p.name, Modifier.fillMaxWidth().clickable{playlistId=p.id}.padding(12.dp)) } }
            Text("成功后长期保存，可在下载与空间释放本地文件。", style=MaterialTheme.typography.bodySmall)}})
    }
}

/** The first line of a failure's message, without the exception class some messages start with. */
private fun String.cleanMessage(): String =
    lineSequence().first().substringAfterLast("Exception: ").trim()
