/*
 * Shows the music assistant's task journal as a scrollable screen of cards, one per group that
 * groupMusicTasks builds from the collected assistant state. Each card shows status, progress and
 * retry buttons, and can expand to list its steps. Retries of kind "syncLyrics" are never launched
 * from a card: the entry is written into the shared paidRetry state, and MusicTasksScreen then
 * shows a confirmation dialog whose confirm button launches retryTask. Other failures are retried
 * directly through the feature controller's launch, one step at a time or in bulk. Every retry
 * button is disabled while the assistant state reports task.running.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskGroup
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.Track
import com.velvonor.player.model.groupMusicTasks
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.platform.ResonanceBackHandler
import kotlinx.coroutines.Job

/**
 * Turns a stored outcome into the label shown to the listener.
 */
private fun MusicTaskOutcome.toUserLabel(): String = when (this) {
    // The when has no else branch, so it must cover every outcome. Step rows use this mapping,
    // while the card header builds its own labels, and its Interrupted text differs.
    MusicTaskOutcome.Completed -> "已完成"
    MusicTaskOutcome.Running -> "处理中"
    MusicTaskOutcome.Cancelled -> "已取消"
    MusicTaskOutcome.Interrupted -> "被中断"
    MusicTaskOutcome.Failed -> "未完成"
}

/**
 * Returns null for every item, so all group rows report the same content type and the lazy list
 * can reuse their compositions for one another.
 */
private val MusicTasksScreenContentType: (Any?) -> Void? =
    { null }

// Full-screen list of music background tasks, with a confirmation dialog
// before a paid retry.
@Composable
fun MusicTasksScreen(
    compact: Boolean,
    onBack: () -> Unit,
) {
    // Both early returns exit before the back handler is registered. Without a feature controller
    // or an assistant, the screen draws nothing and does not intercept back.
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    ResonanceBackHandler(enabled = true, onBack = onBack)
    // The State object itself is passed down rather than its value, so children read .value when
    // they compose or when a click runs, and always see the latest snapshot.
    val state = assistant.state.collectAsState()
    // Remembered across recompositions. A non-null value is the entry whose paid retry awaits
    // confirmation.
    val paidRetry = remember { mutableStateOf<MusicTaskEntry?>(null) }

    // The confirm button captures this task, clears paidRetry first so the dialog closes, and then
    // launches retryTask asynchronously.
    val task = currentPaidRetry(paidRetry)
    if (task != null) {
        // Dismissing the dialog or pressing its dismiss button only clears paidRetry. The body
        // text combines the speechSeconds already recorded in the assistant state with the monthly
        // limit from feature.settings.
        FrostedAlertDialog(
            onDismissRequest = { setPaidRetry(paidRetry, null) },
            title = {
                Text(
                    "\u4ed8\u8d39\u91cd\u8bd5",
                    style = MaterialTheme.typography.headlineMedium
                )
            },
            text = {
                Text(
                    "将重新上传音频到百炼语音识别，可能再次按音频时长收费。取消或失败的上次请求也可能已计费，因此用量按整曲时长保守记录；本月已预留/使用 " +
                        assistantStateOf(state).speechSeconds + " 秒，上限 " +
                        feature.settings.monthlySpeechSeconds + " 秒。"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setPaidRetry(paidRetry, null)
                    feature.launch { assistant.retryTask(task.id) }
                }) { Text("仍然重试") }
            },
            dismissButton = {
                TextButton(onClick = { setPaidRetry(paidRetry, null) }) {
                    Text("\u53d6\u6d88")
                }
            },
        )
    }

    // With zero content insets, the Scaffold padding comes only from its bars. The list then adds
    // 12dp above and below, plus 16dp or 28dp on each side depending on compact.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        topBar = {
            TopAppBar(
                title = { Text("我的任务") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    if (state.value.screenshotDraft != null) {
                        // Shown only while the assistant state holds a screenshotDraft. The click
                        // sets feature.hiddenScreenshotDraftId to null and does nothing else here.
                        TextButton(
                            onClick = { feature.hiddenScreenshotDraftId = null },
                            content = { Text("\u6062\u590d\u622a\u56fe\u6d6e\u7a97") }
                        )
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                start = if (compact) 16.dp else 28.dp, top = padding.calculateTopPadding() + 12.dp,
                end = if (compact) 16.dp else 28.dp, bottom = padding.calculateBottomPadding() + 12.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // tasksList is a plain LazyListScope extension, not a composable. It runs inside the
            // LazyColumn content lambda and adds item entries.
            tasksList(feature, state, assistant, paidRetry)
        }
    }
}

// Accessors for a task card's expanded state.
fun expandedValue(expanded: MutableState<Boolean>): Boolean {
    // Read and write helpers for a MutableState flag; neither adds any logic.
    return expanded.value
}

fun setExpandedValue(expanded: MutableState<Boolean>, v: Boolean) {
    expanded.value = v
}

private fun LazyListScope.tasksList(
    feature: MusicFeatureController,
    state: State<MusicAssistantState>,
    assistant: MusicAssistantServices,
    paidRetry: MutableState<MusicTaskEntry?>,
) {
    // When the list is empty, only the note is added. groupMusicTasks still runs on the empty
    // list, and the message item can still follow.
    if (assistantStateOf(state).tasks.isEmpty()) {
        item { EmptyTasksNote() }
    }
    val groups = groupMusicTasks(assistantStateOf(state).tasks)
    // Items are keyed by the group root id. Compose requires lazy list keys to be unique, so two
    // groups sharing a root id would fail.
    items(groups.size, key = { groups[it].root.id }, contentType = MusicTasksScreenContentType) { index ->
        TaskGroupItem(groups, index, assistant, feature, paidRetry, state)
    }
    // Appended after all groups, and only when the controller's message is not blank.
    if (feature.message.isNotBlank()) {
        item { FeatureMessageItem(feature) }
    }
}

@Composable
private fun TaskGroupItem(
    groups: List<MusicTaskGroup>,
    index: Int,
    assistant: MusicAssistantServices,
    feature: MusicFeatureController,
    paidRetry: MutableState<MusicTaskEntry?>,
    state: State<MusicAssistantState>,
) {
    // index comes from the items block built over this same groups list, so it is always in range.
    val g = groups[index]
    // Keyed on the root id so the expanded flag stays with its group when the list reorders.
    val expanded = remember(g.root.id) { mutableStateOf(false) }
    Surface(shape = MaterialTheme.shapes.medium, color = ResonanceColors.glassLight) {
        // A new MusicTaskRowContent is built on every composition and invoked immediately. It
        // stores nothing itself; all of its mutable state lives in the passed MutableState and
        // State objects.
        MusicTaskRowContent(g.root, g, assistant, feature, expanded, paidRetry, state)()
    }
}

@Composable
private fun EmptyTasksNote() {
    Text("暂无任务。下载、歌源导入、封面、歌词和每日推荐的步骤会记录在这里，失败的步骤可以重试。", style = MaterialTheme.typography.bodyMedium, color = ResonanceColors.muted)
}

/**
 * Retries one step from the journal. A paid lyric step (syncLyrics) is not started: null is
 * returned so the caller asks for confirmation first.
 */
private fun MusicFeatureController.retryPaidFailure(assistant: MusicAssistantServices, task: MusicTaskEntry): Job? =
    if (task.kind == "syncLyrics") null else launch { assistant.retryTask(task.id) }

// Retries the free failed steps of a group in one task; the assistant skips steps whose ancestor
// is also selected.
private fun MusicFeatureController.retryFreeFailures(assistant: MusicAssistantServices, failures: List<MusicTaskEntry>): Job =
    launch { assistant.retryFailedTasks(failures.map { it.id }) }

@Composable
private fun FeatureMessageItem(feature: MusicFeatureController) {
    // Rendered in the theme's primary color so it stands apart from the task cards.
    Text(feature.message, color = MaterialTheme.colorScheme.primary)
}

// Task awaiting confirmation of a paid retry; null when no dialog is shown.
fun setPaidRetry(paidRetry: MutableState<MusicTaskEntry?>, task: MusicTaskEntry?) {
    // Writing this snapshot value triggers recomposition of MusicTasksScreen, which reads it
    // through currentPaidRetry to decide whether to draw the dialog.
    paidRetry.value = task
}

/**
 * Reading .value during composition subscribes the caller to later changes.
 */
fun currentPaidRetry(paidRetry: MutableState<MusicTaskEntry?>): MusicTaskEntry? = paidRetry.value

/**
 * Returns the current snapshot. Callers in composition recompose when the assistant state emits a
 * new value.
 */
fun assistantStateOf(state: State<MusicAssistantState>): MusicAssistantState = state.value

/**
 * Implements the composable function type, so an instance can be called like a lambda. task is the
 * group root; group supplies the steps and failures.
 */
private class MusicTaskRowContent(
    private val task: MusicTaskEntry,
    private val group: com.velvonor.player.model.MusicTaskGroup,
    private val assistant: MusicAssistantServices,
    private val feature: MusicFeatureController,
    private val expandedState: MutableState<Boolean>,
    private val paidRetryState: MutableState<MusicTaskEntry?>,
    private val assistantState: State<MusicAssistantState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Card body with 14dp inner padding and 6dp between lines.
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(task.title, style = MaterialTheme.typography.titleMedium)
            // The progress line appears only when total is positive. For example, completed 3 and
            // total 10 renders "3 / 10" followed by the detail text.
            if (task.progress.total > 0) {
                Text(
                    "已处理 ${task.progress.completed} / ${task.progress.total} · ${task.progress.detail}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (group.steps.isNotEmpty()) {
                // Counts completed steps, alongside the size of group.failures as the number of
                // retryable problems.
                Text(
                    "步骤完成 ${group.steps.count { it.outcome == MusicTaskOutcome.Completed }} · 可重试异常 ${group.failures.size}",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (task.outcome == MusicTaskOutcome.Running) {
                // A running root gets the progress view with assistant::cancel as its cancel
                // callback. Retry buttons for the root live only in the else branch below.
                MusicTaskProgress(task.progress, assistant::cancel)
            } else {
                // Running is handled above, so the else branch here effectively covers Failed.
                val label =
                    when (task.outcome) {
                        MusicTaskOutcome.Completed -> "已完成"
                        MusicTaskOutcome.Cancelled -> "已取消"
                        MusicTaskOutcome.Interrupted -> "上次处理被中断"
                        else -> "未完成"
                    }
                Text(label, style = MaterialTheme.typography.labelMedium)
                if (task.message.isNotBlank()) Text(task.message, style = MaterialTheme.typography.bodySmall)
                // Shown only for a retryable, non-completed root. On click, retryPaidFailure
                // launches the retry and returns its Job for other kinds. It returns null for
                // "syncLyrics", and only then is the task stored, which opens the dialog.
                if (task.retryable && task.outcome != MusicTaskOutcome.Completed) {
                    TextButton(
                        onClick = {
                            if (feature.retryPaidFailure(assistant, task) == null) paidRetryState.value = task
                        },
                        enabled = !assistantState.value.task.running,
                    ) {
                        Text(
                            if (task.kind == "syncLyrics") {
                                "重试 AI 歌词 (确认)"
                            } else {
                                "重试整个任务"
                            },
                        )
                    }
                }
            }
            // Lyric sync failures need a paid confirmation, so they are excluded from the bulk retry
            val freeFailures = group.failures.filterNot { it.kind == "syncLyrics" }
            // Sits outside the outcome branch, so a card can show it whatever its root outcome is.
            // For example, three failures with one "syncLyrics" step give a count of 2, and both
            // ids go to retryFailedTasks in one call.
            if (freeFailures.isNotEmpty()) {
                TextButton(
                    onClick = { feature.retryFreeFailures(assistant, freeFailures) },
                    enabled = !assistantState.value.task.running,
                ) { Text("重试可重试异常 (${freeFailures.size})") }
            }
            if (group.steps.isNotEmpty()) {
                // Flips the flag that TaskGroupItem remembered for this group.
                TextButton(onClick = { expandedState.value = !expandedState.value }) {
                    Text(if (expandedState.value) "收起任务详情" else "展开任务详情")
                }
                if (expandedState.value) {
                    // Each step is preceded by a divider, including the first.
                    group.steps.forEach { step ->
                        HorizontalDivider()
                        Text(step.title, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${step.outcome.toUserLabel()}${if (step.message.isBlank()) "" else " · ${step.message}"}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Membership uses MusicTaskEntry equality against the failures list. Only
                        // failing steps get a button, and it follows the same paid-confirmation
                        // routing as the root button.
                        if (step in group.failures) {
                            TextButton(
                                enabled = !assistantState.value.task.running,
                                onClick = {
                                    if (feature.retryPaidFailure(assistant, step) == null) paidRetryState.value = step
                                },
                            ) {
                                Text(
                                    if (step.kind == "syncLyrics") {
                                        "重试 AI 歌词 (确认)"
                                    } else {
                                        "重试此步骤"
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
