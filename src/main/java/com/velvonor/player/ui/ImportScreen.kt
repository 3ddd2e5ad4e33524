/*
 * Two import paths. ImportScreen starts a local scan through the onImport callback, shows the
 * platform's import progress flow with a cancel button, and opens the video form by setting
 * showVideoImport on the feature controller. VideoImportDialog then works in two phases: it first
 * reads the link into a BilibiliVideo and prefills the title and artist, and then sends the edited
 * tags to importVideo. Both composables read task state from flows collected as Compose state. The
 * dialog closes itself by clearing showVideoImport, cancelling a running task first.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.BilibiliVideo
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.tutorial.TutorialCompletion
import com.velvonor.player.tutorial.TutorialTarget

/**
 * Local music import (files or folders through the platform chooser, optionally converted to
 * MP3) with its progress and cancel, and the Bilibili video import form. onImport runs the import
 * (runMusicImport); busy is true while an import or a sync runs; message is the last import
 * message.
 */
@Composable
fun ImportScreen(
    compact: Boolean,
    onBack: () -> Unit,
    services: PlatformServices,
    busy: Boolean,
    message: String?,
    onImport: (convertToMp3: Boolean) -> Unit,
) {
    // The MP3 choice is local to the screen and is passed to onImport at tap time. It resets when
    // the screen leaves composition.
    var convert by remember { mutableStateOf(false) }
    // The interface default hands out a new flow on each read, so the flow is read once.
    val progressFlow = remember(services) { services.importProgress }
    val progress by progressFlow.collectAsState()
    // The cancel action is built once for each services instance.
    val cancel = remember(services) { ImportScreenCancelAction(services) }
    val feature = LocalMusicFeatures.current
    val tutorial = LocalTutorial.current
    ToolPage("导入音乐", onBack, compact, "返回") {
        SectionHeader("本机音乐")
        Text("选择音频文件或文件夹，文件夹会连同子文件夹一起扫描。已在曲库中的歌曲会跳过。")
        // The whole row toggles the checkbox. The Checkbox itself has no handler, so a tap is
        // handled only once. Both are disabled while busy.
        Row(
            Modifier.fillMaxWidth().toggleable(convert, enabled = !busy, role = Role.Checkbox) { convert = it }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(convert, onCheckedChange = null, enabled = !busy)
            Text("转换为 MP3（源文件保留）", Modifier.padding(start = 12.dp))
        }
        Button(
            onClick = { onImport(convert) },
            enabled = !busy,
            modifier = Modifier.tutorialTarget(TutorialTarget.LocalImport),
        ) { Text("扫描本机音乐") }
        // Copying progress to a local val lets the null check below smart-cast; a delegated
        // property can't be smart-cast.
        val current = progress
        // The panel shows while busy, even before any progress arrives. It stays while progress is
        // non-null, even after busy ends.
        if (busy || current != null) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Without a fraction the bar runs indeterminate, as while the chooser is open.
                val fraction = current?.fraction
                if (fraction != null) LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
                // Blank parts are dropped before joining. For example, stage S, file a.flac, 3 of
                // 10 and an empty detail give "S · a.flac · 3 / 10". A total of 0 leaves the count
                // out.
                Text(
                    current?.let { p ->
                        listOf(p.stage, p.fileName, if (p.total > 0) "${p.completed} / ${p.total}" else "", p.detail)
                            .filter(String::isNotBlank).joinToString(" · ")
                    } ?: "正在准备导入…",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Songs read before the cancel are kept.
                if (current != null) OutlinedButton(onClick = { cancel() }) { Text("取消导入") }
            }
        }
        // This is the callback's last local import message, shown apart from the controller's
        // message further down.
        if (!message.isNullOrBlank()) {
            Text(message, Modifier.padding(top = 8.dp), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
        }

        SectionHeader("B 站视频")
        Text("填写视频链接或 BV 号（分 P 写在链接里），核对歌名、歌手和专辑后下载音频。")
        // The video button is enabled only when an assistant is present, because the dialog reads
        // and downloads through it.
        val assistant = feature?.assistant
        // Opening the form clears any old controller message, so an earlier error doesn't appear
        // inside the form. It also reports VideoFormOpened to a tutorial if one is present.
        OutlinedButton(
            onClick = {
                feature?.showVideoImport = true
                feature?.message = ""
                tutorial?.event(TutorialCompletion.VideoFormOpened)
            },
            enabled = assistant != null,
            modifier = Modifier.tutorialTarget(TutorialTarget.VideoImport),
        ) { Text("从 B 站视频导入音频") }
        if (feature != null && feature.message.isNotBlank()) {
            Text(feature.message, color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Reads the video first, then downloads its audio under the edited tags; cancel stops the task.
 * App draws it while the controller's showVideoImport is set, so it stays open when a tutorial step changes the page.
 */
@Composable
internal fun VideoImportDialog(feature: MusicFeatureController, assistant: MusicAssistantServices) {
    // All form fields are remembered locally, so they start fresh each time the dialog enters
    // composition.
    val state by assistant.state.collectAsState()
    var link by remember { mutableStateOf("") }
    var video by remember { mutableStateOf<BilibiliVideo?>(null) }
    var title by remember { mutableStateOf("") }
    var artist by remember { mutableStateOf("") }
    var album by remember { mutableStateOf("") }
    val running = state.task.running
    // Closing during a running task cancels the task and then hides the dialog. When no task runs,
    // it only hides the dialog.
    fun close() {
        if (running) assistant.cancel()
        feature.showVideoImport = false
    }
    FrostedAlertDialog(
        onDismissRequest = ::close,
        confirmButton = {
            val read = video
            if (read == null) {
                // First phase: no video has been read yet. Reading fills title and artist from the
                // video's title and uploader, each cut to 180 characters; album keeps whatever was
                // typed.
                Button(
                    onClick = {
                        feature.launch {
                            val found = assistant.inspectVideo(link.trim())
                            video = found
                            title = found.title.take(180)
                            artist = found.uploader.take(180)
                        }
                    },
                    enabled = link.isNotBlank() && !running,
                ) { Text("读取信息") }
            } else {
                // Second phase: downloads with the trimmed tags and the cover URL of the video
                // read earlier. When importVideo returns, the library reloads, a success message
                // is set and the dialog hides. Title and artist must both be non-blank.
                Button(
                    onClick = {
                        feature.launch {
                            val track = assistant.importVideo(VideoImportRequest(link.trim(), title.trim(), artist.trim(), album.trim(), read.coverUrl))
                            feature.onReload()
                            feature.message = "已导入「${track.title}」"
                            feature.showVideoImport = false
                        }
                    },
                    enabled = title.isNotBlank() && artist.isNotBlank() && !running,
                ) { Text("确认下载") }
            }
        },
        dismissButton = { TextButton(onClick = ::close) { Text(if (running) "取消任务" else "关闭") } },
        title = { Text("从 B 站视频导入音频") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editing the link drops the video already read. This sends the dialog back to its
                // first phase, so edited tags are never applied to a different link.
                OutlinedTextField(
                    link,
                    { link = it.take(300); video = null },
                    Modifier.fillMaxWidth(),
                    label = { Text("视频链接或 BV 号") },
                    singleLine = true,
                    enabled = !running,
                )
                // The duration is shown as minutes and zero-padded seconds; for example, 245
                // seconds shows as 4:05.
                video?.let { found ->
                    Text(
                        "${found.title} · UP 主 ${found.uploader} · 第 ${found.page} P · ${found.durationSeconds / 60}:${"%02d".format(found.durationSeconds % 60)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = ResonanceColors.muted,
                    )
                    OutlinedTextField(title, { title = it.take(180) }, Modifier.fillMaxWidth(), label = { Text("歌名") }, singleLine = true)
                    OutlinedTextField(artist, { artist = it.take(180) }, Modifier.fillMaxWidth(), label = { Text("歌手") }, singleLine = true)
                    OutlinedTextField(album, { album = it.take(180) }, Modifier.fillMaxWidth(), label = { Text("专辑，可留空") }, singleLine = true)
                }
                // The bar is indeterminate; only the task's stage text shows how far the task has
                // got.
                if (running) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(state.task.progress.stage, style = MaterialTheme.typography.bodySmall)
                }
                // The controller's message is shown here in the error colour. It was cleared when
                // the form opened.
                if (feature.message.isNotBlank()) Text(feature.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
