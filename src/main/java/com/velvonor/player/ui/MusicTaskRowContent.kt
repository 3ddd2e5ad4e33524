package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.MusicAssistantState
import com.velvonor.player.model.MusicTaskEntry
import com.velvonor.player.model.MusicTaskGroup
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.platform.MusicAssistantServices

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
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(task.title, style = MaterialTheme.typography.titleMedium)
            // With a total of zero there is nothing meaningful to count, so the processed line is
            // skipped.
            if (task.progress.total > 0) {
                Text(
                    "已处理 ${task.progress.completed} / ${task.progress.total} · ${task.progress.detail}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (group.steps.isNotEmpty()) {
                Text(
                    "步骤完成 ${group.steps.count { it.outcome == MusicTaskOutcome.Completed }} · 可重试异常 ${group.failures.size}",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Only a running task shows live progress with a cancel action; every other outcome
            // shows a status label.
            if (task.outcome == MusicTaskOutcome.Running) {
                MusicTaskProgress(task.progress, assistant::cancel)
            } else {
                val label =
                    when (task.outcome) {
                        MusicTaskOutcome.Completed -> "已完成"
                        MusicTaskOutcome.Cancelled -> "已取消"
                        MusicTaskOutcome.Interrupted -> "上次处理被中断"
                        else -> "未完成"
                    }
                Text(label, style = MaterialTheme.typography.labelMedium)
                if (task.message.isNotBlank()) Text(task.message, style = MaterialTheme.typography.bodySmall)
                // A completed task never shows a retry button, even when it is marked retryable.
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
            // The bulk retry button is hidden when every failure is a lyric sync failure or there
            // are no failures.
            if (freeFailures.isNotEmpty()) {
                TextButton(
                    onClick = { feature.retryFreeFailures(assistant, freeFailures) },
                    enabled = !assistantState.value.task.running,
                ) { Text("重试可重试异常 (${freeFailures.size})") }
            }
            // Without steps, neither the toggle nor the details can be shown, so expansion state
            // is ignored.
            if (group.steps.isNotEmpty()) {
                TextButton(onClick = { expandedState.value = !expandedState.value }) {
                    Text(if (expandedState.value) "收起任务详情" else "展开任务详情")
                }
                if (expandedState.value) {
                    group.steps.forEach { step ->
                        HorizontalDivider()
                        Text(step.title, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${step.outcome.toUserLabel()}${if (step.message.isBlank()) "" else " · ${step.message}"}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Only steps that are listed as retryable failures get a per-step retry
                        // button.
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
