/*
 * Renders one editable song request: a selection checkbox, a status label, and text fields for
 * title, artist and album. Selection is shared as a set of (list, song) position pairs. Each
 * field's edits go through a handler built from the shared draft lists and this song's two
 * indexes. The status label checks the request against the controller's library on every
 * recomposition.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest

@Composable
internal fun SongRequestEditor(
    request: SongRequest,
    lists: MutableState<List<ScreenshotPlaylistDraft>>,
    listIndex: Int,
    songIndex: Int,
    key: Pair<Int, Int>,
    selected: MutableState<Set<Pair<Int, Int>>>,
    feature: MusicFeatureController
) = Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
    Row {
        // The toggle lambda is remembered per state holder and key, so the same handler is reused
        // across recompositions until either of them changes.
        Checkbox(key in selected.value, remember(
            selected,
            key
        ) { toggleSelection(key, selected) })
        Column(Modifier.weight(1f)) {
            // Flags a title or artist that ends in a single ellipsis character or in three dots,
            // for example "Yesterd…".
            val truncated =
                listOf(request.title, request.artist).any { it.endsWith("…") || it.endsWith("...") }
            // Counts as present only when a library entry has a source URI and both title and
            // artist match after trimming and ignoring case, so " hello " matches "Hello".
            val exists = feature.library.any {
                it.sourceUri != null && it.title.trim()
                    .equals(request.title.trim(), true) && it.artist.trim()
                    .equals(request.artist.trim(), true)
            }
            Text(
                when {
                    truncated -> "名称待核对 · 请补充完整信息"

                    exists -> "本地已有 · 优先复用"

                    else -> "需要查找音源并下载"
                },
                style = MaterialTheme.typography.labelMedium
            )
            OutlinedTextField(
                request.title,
                remember(lists, listIndex, songIndex, request) {
                    // Rebuilt whenever the request or its position changes, so edits always use
                    // the current indexes and request.
                    SongFirstFieldChange(
                        request,
                        lists,
                        listIndex,
                        songIndex
                    )
                },
                Modifier.fillMaxWidth(),
                label = { Text("歌名") },
                singleLine = true
            )
        }
    }
    OutlinedTextField(
        request.artist,
        remember(lists, listIndex, songIndex, request) { SongSecondFieldChange(request, lists, listIndex, songIndex) },
        Modifier.fillMaxWidth(),
        label = { Text("歌手") },
        singleLine = true
    )
    // Follows the same keyed handler pattern as the title and artist fields.
    OutlinedTextField(
        request.album,
        remember(lists, listIndex, songIndex, request) { SongThirdFieldChange(request, lists, listIndex, songIndex) },
        Modifier.fillMaxWidth(),
        label = { Text("专辑，可留空") },
        singleLine = true
    )
}

/** The row's tick adds or removes its position pair, like the dialog's select-all buttons. */
private fun toggleSelection(key: Pair<Int, Int>, selected: MutableState<Set<Pair<Int, Int>>>): (Boolean) -> Unit = { checked ->
    selected.value = if (checked) selected.value + key else selected.value - key
}
