/*
 * Shows one managed audio entry with its title, artist, a size and status line, an optional
 * duplicate count and one action button chosen by whether local bytes exist. Entries with bytes
 * are only queued into the shared pending list for another step to handle. Entries with zero bytes
 * are cleaned up at once through the assistant, and the report state is then refreshed.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.model.ManagedAudioEntry
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.platform.MusicAssistantServices

@Composable
@Suppress("detekt:LongParameterList", "detekt:FunctionMaxLength")
internal fun MusicStorageEntryContent(
    entry: ManagedAudioEntry,
    busy: Boolean,
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    pending: MutableState<List<ManagedAudioEntry>>,
    report: MutableState<MusicStorageReport?>
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            entry.track.title,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            entry.track.artist,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Zero bytes shows only the not-downloaded label; otherwise the size comes first, and
        // playing outranks saved, so a saved track that is playing shows the playing status.
        Text(
            if (entry.bytes == 0L) {
                "本地未下载"
            } else {
                "${formatMusicBytes(entry.bytes)} · ${
                    when {
                        entry.playing -> "正在播放"
                        entry.saved -> "长期保存／歌单保护"
                        else -> "临时下载"
                    }
                }"
            },
            style = MaterialTheme.typography.labelMedium
        )
        // Only the number of duplicates is shown, not which files they are.
        if (entry.duplicates.isNotEmpty()) {
            Text(
                "发现内容完全相同的其他已登记文件：${entry.duplicates.size} 份",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row {
            // Disabled while busy or playing; the click replaces the pending list with just this
            // entry instead of appending, and deletes nothing itself.
            if (entry.bytes > 0) {
                TextButton(
                    enabled = !busy && !entry.playing,
                    onClick = {
                        pending.value = listOf(entry)
                    }
                ) { Text("删除本地下载") }
            } else {
                // With no local bytes this removes the stale record directly, with no pending step
                // in between.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        deleteEntryWithReport(
                            feature,
                            assistant,
                            entry,
                            report
                        )
                    }
                ) { Text("清理失效记录") }
            }
        }
    }
}

/**
 * Runs the cleanup for the one entry at once and shows the storage as it is afterwards.
 */
private fun deleteEntryWithReport(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    entry: ManagedAudioEntry,
    report: MutableState<MusicStorageReport?>
) = feature.launch {
    // includeSaved is true so that saved entries are cleaned too; the report is read after cleanup
    // in the same block, so it reflects the result.
    assistant.cleanupDownloads(listOf(entry.track.id), includeSaved = true)
    report.value = assistant.storageReport()
}
