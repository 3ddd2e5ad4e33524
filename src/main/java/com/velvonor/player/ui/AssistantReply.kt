/*
 * Two composables render assistant output. AssistantReply draws Markdown inside a selection
 * container and sends every link tap through a wrapper handler, which forwards a link to the
 * ambient UriHandler only when isAssistantWebLink accepts it. AssistantResearchSteps shows a
 * toggle button over a list of task steps. While running, or after the user expands it, the newest
 * steps appear, each with an outcome icon, its title, an optional file name and, for failed steps,
 * the message. The only local state is the expanded flag and the remembered handler and Markdown
 * state.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.rememberMarkdownState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.isAssistantWebLink

/** Renders assistant text as Markdown; only links accepted by isAssistantWebLink are opened. */
@Composable
fun AssistantReply(
    content: String,
    modifier: Modifier = Modifier,
) {
    val baseUriHandler = LocalUriHandler.current
    // The wrapper is keyed on the ambient handler, so it is rebuilt when that handler changes
    // instead of forwarding to a stale one.
    val safeUriHandler = remember(baseUriHandler) {
        object : UriHandler {
            override fun openUri(uri: String) {
                // A link that fails the check is dropped silently, with no fallback or feedback.
                if (uri.isAssistantWebLink()) baseUriHandler.openUri(uri)
            }
        }
    }
    val state = rememberMarkdownState(
        content = content,
        immediate = true,
    )
    // Overriding LocalUriHandler for this subtree means link clicks inside Markdown reach the
    // filtering wrapper rather than the platform handler.
    CompositionLocalProvider(LocalUriHandler provides safeUriHandler) {
        SelectionContainer(modifier = modifier) {
        // Both the loading and error slots fall back to plain Text of the raw content, so the
        // reply stays readable before parsing finishes or if it fails.
        Markdown(
            markdownState = state,
            typography = markdownTypography(
                h1 = MaterialTheme.typography.titleLarge,
                h2 = MaterialTheme.typography.titleMedium,
                h3 = MaterialTheme.typography.titleMedium,
            ),
            modifier = Modifier.fillMaxWidth(),
            loading = { Text(content, it) },
            error = { Text(content, it) },
        )
        }
    }
}

@Composable
fun AssistantResearchSteps(
    steps: List<MusicTaskEntry>,
    running: Boolean,
) {
    // The flag is keyed on the first step's id. A list that starts with a different step resets it
    // to collapsed, while appending steps keeps it.
    var expanded by remember(steps.firstOrNull()?.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        TextButton(onClick = { expanded = !expanded }) {
            Text(
                when {
                    // Running is checked first, so while running the label shows the step count
                    // even if the user has expanded the list.
                    running -> "正在检索 · ${steps.size} 项步骤"
                    expanded -> "收起检索过程"
                    else -> "查看检索过程 · ${steps.size} 项步骤"
                }
            )
        }
        // Running forces the list open whatever the expanded flag says.
        if (running || expanded) {
            // Only the six most recent steps are drawn; with 10 steps, indices 4 through 9 appear.
            steps.takeLast(6).forEach { step ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        when (step.outcome) {
                            // Every outcome besides Completed and Running, including Cancelled and
                            // Failed, gets the close icon.
                            MusicTaskOutcome.Completed -> Icons.Default.Check
                            MusicTaskOutcome.Running -> Icons.Default.MoreHoriz
                            else -> Icons.Default.Close
                        },
                        when (step.outcome) {
                            // The content description separates Cancelled from other unfinished
                            // outcomes, even though both share one icon.
                            MusicTaskOutcome.Completed -> "已完成"
                            MusicTaskOutcome.Running -> "进行中"
                            MusicTaskOutcome.Cancelled -> "已取消"
                            else -> "未完成"
                        },
                        Modifier.size(18.dp),
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The weight gives this column the row width left after the 18dp icon, so long
                    // titles wrap.
                    Column(Modifier.weight(1f)) {
                        Text(
                            step.title,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // A blank file name is skipped, so no empty line is drawn.
                        if (step.progress.fileName.isNotBlank()) {
                            Text(
                                step.progress.fileName,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Only Failed steps show their message; Cancelled and other outcomes show
                        // none.
                        if (step.outcome == MusicTaskOutcome.Failed) {
                            Text(
                                step.message,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
        }
    }
}
