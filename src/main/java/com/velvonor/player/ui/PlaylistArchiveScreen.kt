/*
 * Lets the user choose what to export, either the whole library or one playlist, and start an
 * export or an import of a .resonance package. Both buttons go through the local start function.
 * It writes the shared syncInProgress and showSyncProgress states and then calls onSync with the
 * action and, for an export, the chosen playlist id. The screen reads those same states back to
 * disable the buttons and to show an inline progress bar, a label and a progress dialog. A
 * non-null syncResult shows the result dialog, and dismissing that dialog clears it.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.velvonor.player.ExportLocationOpener
import com.velvonor.player.SyncAction
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Playlist
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.tutorial.TutorialTarget

/**
 * Export of one playlist or the whole library to a .resonance package, and import of one. The
 * screen marks the sync as started (busy flag, and the progress dialog for an export); onSync runs
 * it, and runSyncAction clears both flags and fills syncResult when it ends.
 */
@Composable
internal fun PlaylistArchiveScreen(
    compact: Boolean,
    onBack: () -> Unit,
    services: PlatformServices,
    playlists: List<Playlist>,
    selectedPlaylistId: String,
    importRunning: Boolean,
    syncInProgress: MutableState<SyncAction?>,
    showSyncProgress: MutableState<Boolean>,
    syncResult: MutableState<SyncPackageOutcome?>,
    onSync: (SyncAction, String?) -> Unit,
) {
    // Null stands for the whole library; the selected playlist is offered first when it exists.
    var chosen by remember { mutableStateOf(playlists.firstOrNull { it.id == selectedPlaylistId }?.id) }
    // Keyed on services, so a new services instance gets a new opener. The result dialog calls it
    // with whatever value it passes to onOpenLocation.
    val opener = remember(services) { ExportLocationOpener(services) }
    // Reading the state here subscribes the screen to it, so a change to syncInProgress recomposes
    // the page. The enabled checks and progress views below all use this one snapshot.
    val running = syncInProgress.value
    fun start(action: SyncAction, playlistId: String?) {
        // Setting the action before onSync is called makes both buttons render disabled on the
        // next recomposition, even before onSync returns.
        syncInProgress.value = action
        // An import first opens the file chooser, so only an export raises the progress dialog.
        showSyncProgress.value = action == SyncAction.Export
        // playlistId is null both for an import and for a whole-library export.
        onSync(action, playlistId)
    }
    ToolPage("歌单迁移", onBack, compact, "返回") {
        SectionHeader("导出歌单")
        Text("生成的 .resonance 文件含可读取的音频、封面和歌单关系，是明文 ZIP，请按音乐文件保管。不会包含 API Key 和 Cookie。")
        (listOf<Playlist?>(null) + playlists).forEach { playlist ->
            val id = playlist?.id
            // The whole row is the selectable target with the radio role, so a tap anywhere on it
            // sets chosen. With two playlists there are three rows, and a null chosen marks only
            // the first one.
            Row(
                Modifier.fillMaxWidth()
                    .selectable(selected = chosen == id, role = Role.RadioButton, onClick = { chosen = id })
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the radio button takes no taps of its own; the row's
                // selectable modifier handles them, which leaves one click target per row.
                RadioButton(selected = chosen == id, onClick = null)
                Text(
                    playlist?.let { "${it.name}（${it.tracks.size} 首）" } ?: "整个曲库",
                    Modifier.padding(start = 12.dp),
                )
            }
        }
        // Enabled only when no sync is in progress and importRunning is false, the same condition
        // the import button uses.
        Button(
            onClick = { start(SyncAction.Export, chosen) },
            enabled = running == null && !importRunning,
            modifier = Modifier.padding(top = 8.dp).tutorialTarget(TutorialTarget.ExportArchive),
        ) { Text("导出歌单") }

        SectionHeader("导入歌单")
        Text("选择另一台设备导出的 .resonance 文件。校验通过后合并到本机曲库；再次导入同一文件不会重复添加歌曲。")
        OutlinedButton(
            onClick = { start(SyncAction.Import, null) },
            enabled = running == null && !importRunning,
            modifier = Modifier.padding(top = 8.dp).tutorialTarget(TutorialTarget.ImportArchive),
        ) { Text("导入歌单") }

        // The inline bar shows for either action and stays visible after the progress dialog has
        // been dismissed.
        if (running != null) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 16.dp))
            Text(
                if (running == SyncAction.Export) "正在导出…" else "正在导入…",
                style = MaterialTheme.typography.bodySmall,
                color = ResonanceColors.muted,
            )
        }
    }
    // Needs both a running action and the flag. Dismissing the dialog clears only the flag, so the
    // sync and the inline indicator carry on.
    if (running != null && showSyncProgress.value) {
        SyncPackageProgressDialog(exporting = running == SyncAction.Export, onDismiss = { showSyncProgress.value = false })
    }
    // Shown whenever a result is present, independent of running. Dismissing it sets the result
    // back to null.
    syncResult.value?.let { outcome ->
        SyncPackageResultDialog(outcome, onDismiss = { syncResult.value = null }, onOpenLocation = { opener(it) })
    }
}
