package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.MusicTaskEntry

@Composable
fun MusicTasksScreen(compact: Boolean, onBack: () -> Unit) {
    // Renders nothing when no features are provided or they have no assistant.
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    val state by assistant.state.collectAsState()
    // Holds the entry awaiting retry confirmation. The dialog is shown only while this is
    // non-null.
    var paidRetry by remember { mutableStateOf<MusicTaskEntry?>(null) }
    // Confirming calls retry with allowExtended = true and then clears the entry. Dismissing or
    // cancelling clears it without calling retry.
    paidRetry?.let { entry ->
        FrostedAlertDialog(
            onDismissRequest = { paidRetry = null },
            title = {
                Text(
                    "\u4ed8\u8d39\u91cd\u8bd5",
                    style = MaterialTheme.typography.headlineMedium
                )
            },
            text = {
                Text(
                    "\u4efb\u52a1\u300c${entry.title}\u300d\u8d85\u8fc7\u6700\u5927\u81ea\u52a8\u6267\u884c\u8f6e\u6b21\u3002Pi \u73b0\u5728\u4f1a\u5728\u540e\u53f0\u7ee7\u7eed\u6267\u884c\uff1b\u4efb\u52a1\u53ef\u80fd\u63a5\u8fd15\u547d\u4ee4\uff0cAPI\u6216token \u8d39\u7528\u53ef\u80fd\u8017\u5c3d 50 \u82f1\u9551\uff0c\u8bf7\u4ee5 DeepSeek \u63a7\u5236\u53f0\u4e3a\u51c6\u3002\u786e\u5b9a\u540e\u4f1a\u7acb\u5373\u6267\u884c\uff0c\u4e0d\u4f1a\u518d\u8be2\u95ee\u3002"
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { feature.retry(assistant, entry, allowExtended = true); paidRetry = null }
                ) { Text("\u786e\u5b9a") }
            },
            dismissButton = {
                TextButton(onClick = { paidRetry = null }) {
                    Text("\u53d6\u6d88")
                }
            }
        )
    }
    // Compact layouts get 16.dp of padding, and others get 28.dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(if (compact) 16.dp else 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier,
                enabled = true,
                interactionSource = null,
                content = { InlineMusicIcon("back", color = MaterialTheme.colors.textSecondary) }
            )
            Text(
                "\u4efb\u52a1\u5217\u8868",
                modifier = Modifier,
                style = MaterialTheme.typography.headlineMedium
            )
        }
        // Shown only while a screenshot draft exists. Setting hiddenScreenshotDraftId to null is
        // the only action it takes.
        if (state.screenshotDraft != null) {
            TextButton(
                onClick = { feature.hiddenScreenshotDraftId = null },
                content = { Text("\u6062\u590d\u622a\u56fe\u6d6e\u7a97") }
            )
        }
        // Disabled while a task is running, so this screen cannot start a second transcription.
        // The suspend call runs through feature.launch because an onClick lambda cannot suspend.
        TextButton(
            onClick = { feature.launch { assistant.startScreenshotTranscription() } },
            enabled = !state.task.running,
            content = { Text("\u622a\u56fe") }
        )
        // Uses the same running-task guard and launch path as the screenshot button.
        TextButton(
            onClick = { feature.launch { assistant.startClipboardTranscription() } },
            enabled = !state.task.running,
            content = { Text("\u5bfc\u5165\u526a\u8d34\u677f") }
        )
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = { item(key = "header") { Unit } }
        )
    }
}
