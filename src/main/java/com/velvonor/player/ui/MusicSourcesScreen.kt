/*
 * Two Compose screens for the music assistant: one manages script sources and source-preference
 * settings, the other shows download storage use and lets the user release cached audio. Both read
 * a MusicFeatureController from LocalMusicFeatures plus its assistant, and render nothing if
 * either is null. Both observe assistant.state so their controls disable while a task runs. Work
 * runs in coroutines started by feature.launch, and failures become text in feature.message, which
 * both screens show at the end of their lists. The storage screen keeps its report in local state,
 * loaded on entry and through refresh, and opens its release dialog whenever the pending list
 * becomes non-empty.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FileOpen
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.ManagedAudioEntry
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.platform.ResonanceBackHandler

/**
 * Lists the assistant's sources with enable switches and remove buttons, offers three ways to add
 * sources (file, http/https address, restoring the built-in ones), and edits the preferences for
 * original-audio saving and for the bilibili fallback.
 */
@Composable
fun MusicSourcesScreen(compact: Boolean, onBack: () -> Unit) {
    // Both early returns happen before ResonanceBackHandler, so when no controller or assistant
    // exists, no back handler is registered and the screen draws nothing.
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    ResonanceBackHandler(enabled = true, onBack = onBack)
    val state by assistant.state.collectAsState()
    // The typed address is held with plain remember, so it survives recomposition but is reset
    // whenever this composable leaves and re-enters composition.
    val address = remember { mutableStateOf("") }
    // Busy comes from the assistant's shared task state, so a task started anywhere disables the
    // controls here until it finishes.
    val busy = state.task.running
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (compact) 16.dp else 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
            }
            Text("歌源", style = MaterialTheme.typography.headlineMedium)
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            item {
                Text(
                    "歌源脚本提供搜索、音频和歌词等能力。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            item {
                Button(
                    onClick = { feature.searchOnline = true; feature.onNavigate(LibraryDestination.Discover) },
                ) {
                    ResonanceIcon(Icons.Rounded.Search)
                    Text("搜索在线音乐", Modifier.padding(start = 8.dp))
                }
            }
            item {
                OutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("CST Script URL") },
                    singleLine = false,
                    maxLines = 2,
                    enabled = !busy,
                )
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Button(
                        onClick = {
                            feature.launch {
                                // runCatching turns any thrown exception into a user-visible
                                // message; an exception without a message falls back to the
                                // generic failure text.
                                runCatching { importSourceFile(feature, assistant) }.onFailure {
                                    feature.message = it.message ?: "导入失败"
                                }
                            }
                        },
                        enabled = !busy,
                    ) {
                        ResonanceIcon(Icons.Rounded.FileOpen)
                        Text("导入文件", Modifier.padding(start = 8.dp))
                    }
                    Button(
                        onClick = {
                            feature.launch {
                                val url = address.value.trim()
                                // The prefix is checked again on the trimmed text inside the
                                // coroutine. The address state holder itself, not the trimmed url,
                                // is what gets passed to installSourceFromAddress.
                                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                                    feature.message = "仅支持 http/https 脚本地址"
                                    return@launch
                                }
                                // On failure, return@launch skips the clearing below, so the typed
                                // address stays in the field for another attempt; only a
                                // successful install empties it.
                                runCatching { installSourceFromAddress(assistant, feature, address) }.onFailure {
                                    feature.message = it.message ?: "导入失败"
                                    return@launch
                                }
                                address.value = ""
                            }
                        },
                        enabled = !busy && (address.value.startsWith("https://") || address.value.startsWith("http://")),
                    ) {
                        ResonanceIcon(Icons.Rounded.Download)
                        Text("导入脚本", Modifier.padding(start = 8.dp))
                    }
                    OutlinedButton(
                        onClick = {
                            feature.launch {
                                runCatching { restoreBuiltinSourcesAndReport(assistant, feature) }.onFailure {
                                    feature.message = it.message ?: "恢复失败"
                                }
                            }
                        },
                        enabled = !busy,
                    ) {
                        ResonanceIcon(Icons.Rounded.Refresh)
                        Text("内置歌源", Modifier.padding(start = 8.dp))
                    }
                }
            }
            // Rows are keyed by source id, so each row keeps its state when sources are added or
            // removed; LazyColumn requires these keys to be unique.
            items(state.sources, key = { it.id }) { source ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(source.name, style = MaterialTheme.typography.titleMedium)
                        Text(
                            source.capabilities.joinToString(" · ") { sourceCapabilityLabel(it) },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        TextButton(
                            onClick = sourceRemovalHandler(feature, assistant, source),
                            enabled = !busy,
                        ) { Text("移除") }
                    }
                    // The switch and the remove button both disable while busy, so a source cannot
                    // be toggled or removed during a running task.
                    Switch(checked = source.enabled, onCheckedChange = sourceEnabledHandler(feature, assistant, source), enabled = !busy)
                }
            }
            item {
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("保留原音轨格式", Modifier.weight(1f))
                    // Each toggle saves a copied settings object immediately, unlike the UID field
                    // below, which needs an explicit save.
                    Switch(
                        checked = feature.settings.preserveOriginalAudio,
                        onCheckedChange = { feature.save(feature.settings.copy(preserveOriginalAudio = it)) },
                    )
                }
                Text(
                    "兼容时直接保存音轨；关闭后转换为 MP3。提高输出码率不会恢复原音源细节。",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("允许 B 站补充来源", Modifier.weight(1f))
                    Switch(
                        checked = feature.settings.bilibiliFallback,
                        onCheckedChange = { feature.save(feature.settings.copy(bilibiliFallback = it)) },
                    )
                }
                // The draft is keyed on the saved value, so it resets to the stored string
                // whenever that setting changes, including right after saving.
                val uids = remember(feature.settings.preferredBilibiliUids) { mutableStateOf(feature.settings.preferredBilibiliUids) }
                OutlinedTextField(
                    value = uids.value,
                    onValueChange = { uids.value = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("优先候选 UID（逗号分隔）") },
                    singleLine = false,
                    maxLines = 2,
                )
                Text(
                    "填写后自动候选限定这些 UID；所有自动候选仍排除 MV、现场及剪辑。账号名称和 Hi-Res 标题不构成音质认证。",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = {
                    feature.save(feature.settings.copy(preferredBilibiliUids = uids.value.trim()))
                    feature.message = "来源偏好已保存"
                }) { Text("保存来源偏好") }
            }
            // The progress row exists only while a task runs, and the assistant's cancel function
            // is passed in as its cancel action.
            if (busy) item { MusicTaskProgress(state.task.progress, assistant::cancel) }
            if (feature.message.isNotBlank()) item {
                Text(feature.message, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Maps the capability names used in source data to short labels. Any unrecognised name is returned
 * unchanged, for example "getComments" would be shown as it is.
 */
internal fun sourceCapabilityLabel(value: String): String = when (value) {
    "search" -> "搜索"
    "getMediaSource" -> "音频"
    "getLyric" -> "歌词"
    "getMusicInfo" -> "歌曲详情"
    "getMusicSheetInfo" -> "歌单"
    "getAlbumInfo" -> "专辑"
    "getTopLists" -> "榜单"
    "getTopListDetail" -> "榜单歌曲"
    else -> value
}

/**
 * Shows registered download sizes and free space, lets the user change the temporary cache limit,
 * reload or verify the report, and release cached tracks after a confirmation dialog.
 */
@Composable
fun MusicStorageScreen(compact: Boolean, onBack: () -> Unit) {
    val feature = LocalMusicFeatures.current ?: return
    val assistant = feature.assistant ?: return
    ResonanceBackHandler(enabled = true, onBack = onBack)
    val state by assistant.state.collectAsState()
    // Report is null until the first storageReport call completes, and the summary text is hidden
    // until then.
    val report = remember { mutableStateOf<MusicStorageReport?>(null) }
    // An empty list means no confirmation is open; any non-empty list opens the release dialog
    // below with exactly those entries.
    val pending = remember { mutableStateOf<List<ManagedAudioEntry>>(emptyList()) }
    val refreshing = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once each time the screen enters composition; refresh
    // starts its own coroutine, so the effect itself returns at once.
    LaunchedEffect(Unit) { refresh(feature, assistant, refreshing, report) }
    // Busy also covers the local refresh, so the buttons stay disabled while the report is loading
    // even when no assistant task runs.
    val busy = state.task.running || refreshing.value
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (compact) 16.dp else 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null)
            }
            Text(
                "下载与空间",
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
            )
            TextButton(
                onClick = { refresh(feature, assistant, refreshing, report) },
                enabled = !busy,
            ) {
                ResonanceIcon(Icons.Rounded.Refresh)
                ResonanceText("刷新")
            }
        }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            item {
                report.value?.let {
                    Text("已登记下载 ${formatMusicBytes(it.managedBytes)}", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "临时 ${formatMusicBytes(it.temporaryBytes)} · 已保存 ${formatMusicBytes(it.savedBytes)}\n设备可用 ${formatMusicBytes(it.freeBytes)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "只管理已确认由应用创建的下载；手机其他目录的音频不参与自动清理。释放本地下载会保留歌曲信息、收藏和歌单关系，重新下载取决于原歌源是否可用。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            item {
                // The text draft is rebuilt from the saved megabyte value whenever that setting
                // changes.
                val limit = remember(feature.settings.temporaryStorageMb) {
                    mutableStateOf(feature.settings.temporaryStorageMb.toString())
                }
                OutlinedTextField(
                    value = limit.value,
                    onValueChange = { limit.value = it.filter(Char::isDigit).take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("临时缓存上限（MB）") },
                    singleLine = true,
                )
                TextButton(onClick = {
                    val value = limit.value.toIntOrNull()?.coerceIn(64, 8 * 1024)
                    feature.save(
                        feature.settings.copy(
                            temporaryStorageMb = value ?: 512,
                        ),
                    )
                    feature.message = "空间上限已保存"
                }) { Text("保存上限") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = {
                            pending.value = report.value?.entries.orEmpty().filter { !it.saved && !it.playing && it.bytes > 0L }
                        },
                        enabled = !busy && (report.value?.temporaryBytes ?: 0L) > 0L,
                    ) { ResonanceText("释放临时缓存") }
                    TextButton(
                        onClick = { refresh(feature, assistant, refreshing, report, true) },
                        enabled = !busy,
                    ) {
                        ResonanceIcon(Icons.Rounded.Refresh)
                        ResonanceText("校验")
                    }
                }
            }
            // Entries are keyed by track id, so each track may appear only once in the list.
            items(report.value?.entries.orEmpty(), key = { it.track.id }) { entry ->
                Column(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                ) {
                    // Each entry gets the screen's pending and report holders as well as the busy
                    // flag.
                    MusicStorageEntryContent(entry, busy, feature, assistant, pending, report)
                }
            }
            // One progress bar stands for either an assistant task or a local report refresh.
            if (busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (feature.message.isNotBlank()) item { Text(feature.message, color = MaterialTheme.colorScheme.primary) }
        }
    }
    // Both dialog buttons clear pending first, which closes the dialog before the cleanup
    // coroutine starts.
    if (pending.value.isNotEmpty()) {
        // 确认弹窗使用打开时冻结的选择。
        val chosen = pending.value
        FrostedAlertDialog(
            onDismissRequest = { pending.value = emptyList() },
            confirmButton = {
                TextButton(onClick = {
                    pending.value = emptyList()
                    feature.launch {
                        // The user chose these on this page, saved ones included.
                        val released = assistant.cleanupDownloads(chosen.map { it.track.id }, includeSaved = true)
                        // The report is reloaded directly after cleanup, without setting
                        // refreshing, so busy does not cover this reload.
                        report.value = assistant.storageReport()
                        // The released count is joined with every message returned by cleanup,
                        // separated by a full-width semicolon; for example, 3 deleted files plus
                        // one warning make a two-part message.
                        feature.message = (listOf("已释放 ${released.deletedFiles} 首") + released.messages).joinToString("；")
                    }
                }) { Text("确认释放") }
            },
            dismissButton = { TextButton(onClick = { pending.value = emptyList() }) { Text("取消") } },
            title = { Text("释放本地下载") },
            text = {
                Text(
                    "将释放 ${chosen.size} 首，共约 ${formatMusicBytes(chosen.sumOf(ManagedAudioEntry::bytes))}。保留歌曲信息、收藏和歌单关系；播放中的文件会保留。重新下载需要原歌源可用。",
                )
            },
        )
    }
}

/**
 * Loads a fresh storage report in a coroutine and raises refreshing for its duration. The finally
 * block resets the flag even when storageReport throws, so busy cannot get stuck true. Exceptions
 * are not caught here.
 */
private fun refresh(
    feature: MusicFeatureController,
    assistant: MusicAssistantServices,
    refreshing: MutableState<Boolean>,
    report: MutableState<MusicStorageReport?>,
    duplicates: Boolean = false,
) = feature.launch {
    refreshing.value = true
    try {
        report.value = assistant.storageReport(duplicates)
    } finally {
        refreshing.value = false
    }
}

/**
 * Formats a byte count with binary units, using the default locale's decimal separator. For
 * example, 1610612736 bytes gives "1.50 GB" and 524288 bytes gives "0.5 MB".
 */
internal fun formatMusicBytes(bytes: Long): String {
    // One unit is 1048576 bytes, so the GB threshold below is 1073741824 bytes.
    val unit = 1024L * 1024L
    // Values below one binary gigabyte stay in MB, so 1023 MB still shows as "1023.0 MB".
    return if (bytes >= unit * 1024L) {
        "%.2f GB".format(bytes.toDouble() / (unit * 1024L))
    } else {
        "%.1f MB".format(bytes.toDouble() / unit)
    }
}
