/*
 * Shows two Compose dialogs for playlist package transfers: an indeterminate progress dialog while
 * an export or import runs, and a result dialog once it finishes. The result dialog reads the
 * outcome's report. Only a successful export shows the save location, the file name and a copy
 * button. It also offers an open button when the exported package has an open-location label. The
 * copied, opening and open-failed flags are keyed on the outcome, so a new outcome starts them all
 * at false.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The exporting flag picks the export or import wording. The close button only calls onDismiss;
 * nothing here stops the running job.
 */
@Composable
fun SyncPackageProgressDialog(
    exporting: Boolean,
    onDismiss: () -> Unit
) {
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("关闭")
            }
        },
        title = {
            Text(if (exporting) "正在导出歌单" else "正在导入歌单")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // No progress value is passed, so the bar animates without end and shows no
                // percentage.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text(
                    if (exporting) {
                        "正在打包音频、封面和歌单。文件较大时需要一些时间，完成后会显示保存位置。"
                    } else {
                        "正在校验歌单文件并导入音乐库，请稍候。"
                    }
                )
                Text(
                    "可以继续使用应用，请保持应用运行。",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

@Composable
fun SyncPackageResultDialog(
    outcome: SyncPackageOutcome,
    onDismiss: () -> Unit,
    onOpenLocation: suspend (String) -> Boolean
) {
    val report = outcome.report
    // Non-null only for a successful export. A failed export or any import falls through to
    // showing the report message.
    val exported = report.exportedPackage.takeIf {
        report.success && outcome.exporting
    }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Keying remember on outcome resets this flag, and the two below, whenever a different outcome
    // is passed in.
    var copied by remember(outcome) { mutableStateOf(false) }
    var opening by remember(outcome) { mutableStateOf(false) }
    var openFailed by remember(outcome) { mutableStateOf(false) }

    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("完成")
            }
        },
        dismissButton = exported?.openLocationLabel?.let { actionLabel ->
            {
                // This button exists only when there is an exported package with an
                // openLocationLabel; otherwise dismissButton is null. It is disabled while
                // opening, which blocks a second launch.
                TextButton(
                    enabled = !opening,
                    onClick = {
                        opening = true
                        scope.launch {
                            // The finally block clears opening even on cancellation, so the button
                            // never stays stuck in its busy state.
                            try {
                                val opened = try {
                                    // The location URI is preferred when present; otherwise the
                                    // plain directory path is passed.
                                    onOpenLocation(exported.locationUri ?: exported.directory)
                                } catch (error: CancellationException) {
                                    // Cancellation is rethrown so a cancelled scope ends the
                                    // coroutine instead of being reported as a failed open.
                                    throw error
                                } catch (_: Exception) {
                                    // Any other exception is treated the same as the callback
                                    // returning false.
                                    false
                                }
                                // A later successful attempt clears an earlier failure message.
                                openFailed = !opened
                            } finally {
                                opening = false
                            }
                        }
                    }
                ) {
                    Text(if (opening) "正在打开…" else actionLabel)
                }
            }
        },
        title = {
            Text(
                if (outcome.exporting && report.success) {
                    "歌单导出完成"
                } else if (outcome.exporting) {
                    "歌单未能导出"
                } else if (report.success) {
                    "歌单导入完成"
                } else {
                    "歌单未能导入"
                }
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Failures and imports show only the report's message text.
                if (exported == null) {
                    Text(report.message)
                } else {
                    Text("文件已保存，可以在文件管理中找到或分享给其他设备。")
                    Text("保存位置", style = MaterialTheme.typography.labelLarge)
                    // Wrapping the path in SelectionContainer lets the user select and copy it by
                    // hand.
                    SelectionContainer {
                        Text(exported.directory)
                    }
                    Text("文件名", style = MaterialTheme.typography.labelLarge)
                    SelectionContainer {
                        Text(exported.fileName)
                    }
                    TextButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(exported.directory))
                            copied = true
                        }
                    ) {
                        // The label stays in its copied state until a new outcome resets the flag.
                        Text(if (copied) "已复制保存位置" else "复制保存位置")
                    }
                }
                // The error line sits below either branch, so it shows whenever the last open
                // attempt failed.
                if (openFailed) {
                    Text(
                        "无法打开文件管理器，请按上方保存位置手动查找。",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    )
}
