/*
 * Shows a button that scans the given tracks for broken audio sources, then a dialog listing the
 * proposed new locations as a checklist. Each piece of state lives in a remembered MutableState
 * holder. The holders themselves are passed to the launched scan and apply functions, which write
 * results back through them, while the delegated vars read the same holders, so the coroutines'
 * writes recompose this UI. The order is: press the button, the scan fills matchesState, a
 * non-null plan opens the dialog, the user edits the selection, and confirming applies it.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.Track

/** Looks for tracks whose audio file is missing, matches them by unique file
 *  name and shows a confirmation step before the selected tracks are relinked. */
@Composable
fun AudioRelinkEntry(tracks: List<Track>) {
    // With no controller provided, the function returns before creating any state, and nothing is
    // shown.
    val controller = LocalMusicFeatures.current ?: return
    // Each holder is named separately from its delegate because the launched scan and apply calls
    // need the MutableState object, not its current value.
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val matchesState = remember { mutableStateOf<List<AudioRelinkMatch>?>(null) }
    var missingMatches by matchesState
    val missingCountState = remember { mutableStateOf(0) }
    // This is a read-only view here; only the scan, through missingCountState, sets the count.
    val missingCount by missingCountState
    // Disabling the button while scanning is true prevents a second scan from starting before the
    // first resets the flag.
    TextButton(
        onClick = {
            scanning = true
            controller.launch {
                // The missing count comes from the tracks passed in, before the preview runs. It
                // can differ from the plan size, because duplicate or uncertain names are left out
                // of the plan. The scan resets scanning after success or failure alike, so the
                // scan button becomes usable again either way.
                scanAudioRelinks(controller, tracks, missingCountState, matchesState, scanningState)
            }
        },
        enabled = !scanning,
    ) { Text(if (scanning) "正在查找失效音频…" else "批量修复失效音频路径") }
    // The controller's message is shared by both operations, so scan and apply results or errors
    // appear here, under the button.
    if (controller.message.isNotBlank()) {
        Text(
            controller.message,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // A null plan means the dialog is closed. An empty list still opens it, but the confirm button
    // stays disabled because nothing can be selected.
    missingMatches?.let { plan ->
        val selectedState = remember(plan) { mutableStateOf(plan.map { match -> match.track.id }.toSet()) }
        var selected by selectedState
        val applyingState = remember { mutableStateOf(false) }
        var applying by applyingState
        Dialog(
            onDismissRequest = { if (!applying) missingMatches = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth(0.94f)
                        .widthIn(max = 680.dp)
                        .fillMaxHeight(0.85f),
                shape = MaterialTheme.shapes.large,
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("核对新的音频位置", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "失效 $missingCount 首，唯一文件名匹配 ${plan.size} 首；" +
                            "重名或无法确认的歌曲保留原记录。只更改来源，不移动或删除文件。",
                    )

                    // The weight gives the list only the space that is left, so the button row
                    // below always stays on screen.
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Rows are keyed by track id, so each row's composition follows its track
                        // rather than its position.
                        items(plan, key = { match -> match.track.id }, contentType = { "relink" }) { match ->
                            val checked = match.track.id in selected
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !applying) {
                                            // Tapping anywhere on the row toggles this track's id
                                            // in the set, using the checked value from this
                                            // composition.
                                            selected =
                                                if (checked) selected - match.track.id else selected + match.track.id
                                        }
                                        .padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The checkbox passes its change to RelinkSelectionListener with
                                // the match and the selection holder, instead of writing selected
                                // inline as the row click does.
                                Checkbox(checked = checked, enabled = !applying, onCheckedChange = RelinkSelectionListener(match, selectedState))
                                Column(Modifier.weight(1f)) {
                                    Text(match.track.title, style = MaterialTheme.typography.titleSmall)
                                    // The old and new source URIs are shown side by side and cut
                                    // to two lines.
                                    Text(
                                        "${match.track.sourceUri} → ${match.candidate.sourceUri}",
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancel only clears the plan. No changes are applied.
                        TextButton(onClick = { missingMatches = null }, enabled = !applying) { Text("取消") }
                        // Confirm stays disabled while a save is running or when the selection is
                        // empty.
                        Button(
                            onClick = {
                                applying = true
                                controller.launch {
                                    // The whole plan goes in together with the selected ids. Only
                                    // success closes the dialog. A failure keeps it open with the
                                    // error in the shared message, and applying is reset after
                                    // either outcome, so a retry is possible.
                                    applyAudioRelinks(controller, plan, selectedState, matchesState, applyingState)
                                }
                            },
                            enabled = !applying && selected.isNotEmpty(),
                        ) { Text(if (applying) "正在保存…" else "确认修复 ${selected.size} 首") }
                    }
                }
            }
        }
    }
}
