/*
 * Builds the Settings screen as a page switcher. A remembered section chooses which page fills the
 * scrolling column, and the Overview page lists the other sections. Most pages edit the
 * controller's settings through one shared save action, and each change copies the current
 * settings with a single field replaced. The playback page, the appearance page, the DeepSeek card
 * and the folders page call the services or their own controllers directly instead. Small private
 * helpers for cards, switches, text fields, number fields and chip choices give every page the
 * same layout.
 */
package com.velvonor.player.ui

import com.velvonor.player.platform.ResonanceBackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.velvonor.player.SaveAudioPresetAction
import com.velvonor.player.SaveSettingsAction
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.design.AppearanceController
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.RecommendationMode
import com.velvonor.player.model.ScreenshotRecognition
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.persistDeepSeekConfig
import com.velvonor.player.saveGlobalVolume
import com.velvonor.player.testDeepSeekConfig
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.launch

/** The appearance controller App draws the theme from; without one, Settings keeps its own. */
val LocalAppearanceController = staticCompositionLocalOf<AppearanceController?> { null }

/** One page per [SettingsSection]; Overview lists the others. Back leaves a page, then Settings. */
@Composable
fun SettingsScreen(compact: Boolean, onBack: () -> Unit, onAutoLoudness: suspend (Boolean) -> Unit) {
    // With no music feature controller nothing is emitted at all, not even the title row.
    val feature = LocalMusicFeatures.current ?: return
    // Held with remember alone, so the screen opens on Overview each time it enters composition.
    var section by remember { mutableStateOf(SettingsSection.Overview) }
    val tutorial = LocalTutorial.current
    // A tutorial step here opens the page that holds its control.
    LaunchedEffect(tutorial?.locationRequest) {
        // Keyed on locationRequest, so each new request reruns the choice. For example, a step
        // targeting TutorialTarget.AiTest switches to the Ai page, and a target that is not listed
        // leaves the current section unchanged.
        section = when (tutorial?.step?.target) {
            TutorialTarget.BiliLogin -> SettingsSection.Bilibili
            TutorialTarget.AiConfig, TutorialTarget.AiTest -> SettingsSection.Ai
            TutorialTarget.RecommendationSettings -> SettingsSection.Recommendations
            TutorialTarget.TranslationSettings, TutorialTarget.FloatingLyrics -> SettingsSection.Lyrics
            TutorialTarget.SpeechSettings -> SettingsSection.Speech
            else -> section
        }
    }
    // One save action per controller instance, shared by every page below; a new controller gets a
    // new action.
    val save = remember(feature) { SaveSettingsAction(feature) }
    // The toolbar arrow and the system back both use this lambda. From any page it returns to
    // Overview, and only from Overview does it call onBack.
    val back = { if (section == SettingsSection.Overview) onBack() else section = SettingsSection.Overview }
    // Always enabled, so while Settings is shown the system back is handled here.
    ResonanceBackHandler(enabled = true, onBack = back)
    Column(Modifier.fillMaxSize().padding(if (compact) 12.dp else 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
            Text(section.title, style = MaterialTheme.typography.headlineSmall)
        }
        // Controller messages show in the error colour under the title, including the appearance
        // save failures reported below.
        if (feature.message.isNotBlank()) Text(feature.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // Only this inner column scrolls; the title row and the message stay fixed above it.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each handler below copies this snapshot with one field replaced and passes the
            // result to save.
            val settings = feature.settings
            when (section) {
                // drop(1) leaves out the first enum entry, so Overview must stay first or it would
                // list itself. Tapping a row sets the section directly.
                SettingsSection.Overview -> SettingsSection.entries.drop(1).forEach { entry ->
                    Row(
                        Modifier.fillMaxWidth().clickable { section = entry }.padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(entry.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                    }
                    HorizontalDivider()
                }
                SettingsSection.Appearance -> AppearancePage(feature)
                SettingsSection.Playback -> PlaybackPage(feature, onAutoLoudness)
                SettingsSection.Lyrics -> {
                    // Every keystroke saves, with the text cut to its first 40 characters.
                    SettingText("翻译目标语言", settings.translationLanguage, modifier = Modifier.tutorialTarget(TutorialTarget.TranslationSettings)) { save(settings.copy(translationLanguage = it.take(40))) }
                    SettingChoice("歌词显示", LyricDisplay.entries, settings.lyricDisplay, { it.label() }) { save(settings.copy(lyricDisplay = it)) }
                    // This switch calls toggleFloatingLyrics instead of save, so the Boolean the
                    // switch passes is ignored and the controller flips the setting itself.
                    SettingSwitch("桌面悬浮歌词", settings.floatingLyrics, Modifier.tutorialTarget(TutorialTarget.FloatingLyrics)) { feature.toggleFloatingLyrics() }
                    SettingSwitch("锁定悬浮歌词（鼠标穿透）", settings.floatingLyricsLocked) { save(settings.copy(floatingLyricsLocked = it)) }
                    // Sizes outside 14..56 stay in the field but are not saved.
                    SettingNumber("悬浮歌词字号", settings.floatingLyricsSize, 14..56) { save(settings.copy(floatingLyricsSize = it)) }
                }
                SettingsSection.Ai -> AiPage(feature, save)
                SettingsSection.Recommendations -> {
                    SettingSwitch("每日推荐", settings.recommendationsEnabled, Modifier.tutorialTarget(TutorialTarget.RecommendationSettings)) { save(settings.copy(recommendationsEnabled = it)) }
                    SettingSwitch("后台自动推荐", settings.backgroundRecommendations) { save(settings.copy(backgroundRecommendations = it)) }
                    SettingChoice("推荐方式", RecommendationMode.entries, settings.recommendationMode, { it.label }) { save(settings.copy(recommendationMode = it)) }
                    // 1..24 * 7 allows 1 to 168 hours, which is at most one week.
                    SettingNumber("推荐间隔（小时）", settings.intervalHours, 1..24 * 7) { save(settings.copy(intervalHours = it)) }
                    SettingNumber("每次推荐数量", settings.recommendationCount, 1..50) { save(settings.copy(recommendationCount = it)) }
                    SettingNumber("同一首歌再次推荐的间隔（天）", settings.recommendationCooldownDays, 0..365) { save(settings.copy(recommendationCooldownDays = it)) }
                    SettingSwitch("仅在不计流量的网络下自动下载", settings.recommendationsUnmeteredOnly) { save(settings.copy(recommendationsUnmeteredOnly = it)) }
                    SettingSwitch("歌源找不到时从 B 站补充", settings.bilibiliFallback) { save(settings.copy(bilibiliFallback = it)) }
                    SettingText("优先的 B 站 UP 主 UID（逗号分隔）", settings.preferredBilibiliUids) { save(settings.copy(preferredBilibiliUids = it)) }
                    // No range is given, so any number of up to nine digits is saved.
                    SettingNumber("临时下载空间（MB）", settings.temporaryStorageMb) { save(settings.copy(temporaryStorageMb = it)) }
                    SettingSwitch("保留原始音频", settings.preserveOriginalAudio) { save(settings.copy(preserveOriginalAudio = it)) }
                }
                SettingsSection.Speech -> {
                    // The key and the address are trimmed before saving, so pasted surrounding
                    // whitespace is not stored.
                    SettingText("语音识别 API Key（留空则用通义千问连接的 Key）", settings.speechApiKey, secret = true, Modifier.tutorialTarget(TutorialTarget.SpeechSettings)) { save(settings.copy(speechApiKey = it.trim())) }
                    SettingText("语音识别地址（wss://）", settings.speechUrl) { save(settings.copy(speechUrl = it.trim())) }
                    SettingNumber("每月识别上限（秒）", settings.monthlySpeechSeconds) { save(settings.copy(monthlySpeechSeconds = it)) }
                    // Reads the assistant's state flow; with no assistant, the usage shows as 0.
                    val used = feature.assistant?.state?.collectAsState()?.value?.speechSeconds ?: 0
                    Text("本月已用 $used 秒", style = MaterialTheme.typography.bodySmall)
                }
                SettingsSection.Bilibili -> BilibiliPage(feature, save)
                SettingsSection.Folders -> FoldersPage(feature)
            }
        }
    }
}

/**
 * The when is exhaustive over LyricDisplay, so a new entry fails to compile until it has a label
 * here.
 */
private fun LyricDisplay.label() = when (this) {
    LyricDisplay.Original -> "原文"
    LyricDisplay.Translation -> "仅译文"
    LyricDisplay.Bilingual -> "双语"
}

/**
 * Uses the controller provided through LocalAppearanceController when there is one. Otherwise it
 * builds one per feature controller, whose persistence queue runs on this composition's scope and
 * writes save failures into feature.message.
 */
@Composable
private fun appearanceController(feature: MusicFeatureController): AppearanceController {
    LocalAppearanceController.current?.let { return it }
    val scope = rememberCoroutineScope()
    val own = remember(feature) { AppearanceController(feature.services, PersistenceQueue(scope) { feature.message = "外观保存失败：${it.message}" }) }
    // restore runs once for each locally built controller. Until it finishes, the choices reflect
    // whatever preferences that controller starts with.
    LaunchedEffect(own) { own.restore() }
    return own
}

@Composable
private fun AppearancePage(feature: MusicFeatureController) {
    val appearance = appearanceController(feature)
    // Each choice writes through appearance.update with only themeMode changed.
    SettingChoice("主题", ThemeMode.entries, appearance.preferences.themeMode, {
        when (it) {
            ThemeMode.System -> "跟随系统"
            ThemeMode.Light -> "浅色"
            ThemeMode.Dark -> "深色"
        }
    }) { appearance.update(appearance.preferences.copy(themeMode = it)) }
}

@Composable
private fun PlaybackPage(feature: MusicFeatureController, onAutoLoudness: suspend (Boolean) -> Unit) {
    val services = feature.services
    val scope = rememberCoroutineScope()
    // Follows the services' preset flow, so a preset changed elsewhere shows here too.
    val preset by services.currentAudioEffectPreset.collectAsState()
    // Both values start at true and 1f and are replaced by the stored values once the effect below
    // has loaded them.
    var autoLoudness by remember { mutableStateOf(true) }
    var volume by remember { mutableFloatStateOf(1f) }
    LaunchedEffect(services) {
        autoLoudness = services.isAutoLoudnessEnabled()
        volume = services.loadGlobalVolume()
    }
    // The preset is applied at once, then persisted on a coroutine, so the sound changes without
    // waiting on storage.
    SettingChoice("音效", AudioEffectPreset.entries, preset, { it.displayName }) {
        services.setAudioEffectPreset(it)
        scope.launch { SaveAudioPresetAction(services, it)() }
    }
    Text(preset.subtitle, style = MaterialTheme.typography.bodySmall)
    // The switch updates locally first. onAutoLoudness then runs in the background, and its
    // outcome is not fed back into the switch.
    SettingSwitch("自动响度均衡", autoLoudness) {
        autoLoudness = it
        scope.launch { onAutoLoudness(it) }
    }
    // The slider works on 0..1, shown as a truncated percentage. For example, 0.756 shows 75%.
    Text("音量 ${(volume * 100).toInt()}%", style = MaterialTheme.typography.titleSmall)
    // Each drag step sets the live volume, but storage is written only when the gesture ends, with
    // the final value.
    Slider(volume, { volume = it; services.setVolume(it) }, onValueChangeFinished = { scope.launch { saveGlobalVolume(services, volume) } })
}

@Composable
private fun AiPage(feature: MusicFeatureController, save: (MusicFeatureSettings) -> Unit) {
    val settings = feature.settings
    val scope = rememberCoroutineScope()
    // Provider choices save at once, unlike the connection cards below.
    SettingChoice("音乐助手使用", AiProvider.entries, settings.assistantProvider, { it.label }) { save(settings.copy(assistantProvider = it)) }
    SettingChoice("截图识别使用", AiProvider.entries, settings.visionProvider, { it.label }) { save(settings.copy(visionProvider = it)) }
    SettingChoice("截图识别方式", ScreenshotRecognition.entries, settings.screenshotRecognition, { it.label }) { save(settings.copy(screenshotRecognition = it)) }
    SettingSwitch("允许助手检索网页（仅 DeepSeek 官方接口）", settings.assistantWebSearchEnabled) { save(settings.copy(assistantWebSearchEnabled = it)) }
    // The limit is edited as an Int and widened back to Long when saved.
    SettingNumber("每月 Token 上限", settings.monthlyTokenLimit.toInt()) { save(settings.copy(monthlyTokenLimit = it.toLong())) }
    feature.assistant?.state?.collectAsState()?.value?.usage?.let { Text("本月已用 ${it.total} Token", style = MaterialTheme.typography.bodySmall) }
    settings.connections.forEachIndexed { index, saved ->
        // Edited here and written only by 保存, so a half-typed key is never stored.
        var draft by remember(saved) { mutableStateOf(saved) }
        // Both draft and result are keyed on the stored connection, so whenever that connection
        // changes they start again from it.
        var result by remember(saved) { mutableStateOf("") }
        // Only the card whose provider matches the assistant provider carries the tutorial
        // targets.
        val assistantConnection = saved.provider == settings.assistantProvider
        SettingCard(draft.provider.label, if (assistantConnection) Modifier.tutorialTarget(TutorialTarget.AiConfig) else Modifier) {
            SettingText("接口地址（https://）", draft.baseUrl) { draft = draft.copy(baseUrl = it.trim()) }
            SettingText("模型", draft.model) { draft = draft.copy(model = it.trim()) }
            SettingText("API Key", draft.apiKey, secret = true) { draft = draft.copy(apiKey = it.trim()) }
            SettingSwitch("支持图片（截图识别）", draft.vision) { draft = draft.copy(vision = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Copies feature.settings as it is at click time rather than the composition
                // snapshot, and replaces only this index. The button is disabled while the draft
                // equals the stored connection.
                Button(onClick = {
                    save(feature.settings.copy(connections = feature.settings.connections.mapIndexed { i, c -> if (i == index) draft else c }))
                    result = "已保存"
                }, enabled = draft != saved) { Text("保存") }
                // Tests the draft rather than the stored connection, so a key can be checked
                // before it is saved. The button is enabled only when draft.configured.
                OutlinedButton(onClick = {
                    result = "正在测试…"
                    scope.launch { result = connectionTest(feature, draft) }
                }, if (assistantConnection) Modifier.tutorialTarget(TutorialTarget.AiTest) else Modifier, enabled = draft.configured) { Text("测试连接") }
            }
            if (!draft.configured) Text("需填写 HTTPS 地址、模型和 API Key", style = MaterialTheme.typography.bodySmall)
            if (result.isNotBlank()) Text(result, style = MaterialTheme.typography.bodySmall)
        }
    }
    DeepSeekEnrichmentCard(feature)
}

/**
 * Turns a connection test into one status line: the success prefix followed by the assistant's
 * reply, or the failure prefix followed by the exception message. A missing assistant makes
 * checkNotNull throw inside the try, so it becomes a failure line.
 */
private suspend fun connectionTest(feature: MusicFeatureController, connection: AiConnection): String = try {
    "连接成功 · " + checkNotNull(feature.assistant) { "音乐助手尚未准备好" }.testConnection(connection)
} catch (error: Exception) {
    // Cancellation is rethrown, so a cancelled test ends instead of being reported as a connection
    // failure.
    if (error is kotlinx.coroutines.CancellationException) throw error
    "连接失败：${error.message}"
}

/** The single DeepSeek setting that batch metadata enrichment reads. */
@Composable
private fun DeepSeekEnrichmentCard(feature: MusicFeatureController) {
    val scope = rememberCoroutineScope()
    // Starts from a default DeepSeekConfig and is replaced by the stored config once the effect
    // below loads it.
    var config by remember { mutableStateOf(DeepSeekConfig()) }
    var result by remember { mutableStateOf("") }
    LaunchedEffect(feature) { config = feature.services.loadDeepSeekConfig() }
    SettingCard("批量补全元数据（DeepSeek）") {
        SettingText("接口地址", config.baseUrl) { config = config.copy(baseUrl = it.trim()) }
        SettingText("模型", config.model) { config = config.copy(model = it.trim()) }
        SettingText("API Key", config.apiKey, secret = true) { config = config.copy(apiKey = it.trim()) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save is always enabled. It persists on a coroutine and reports either success or the
            // exception's message.
            Button(onClick = {
                scope.launch { result = runCatching { persistDeepSeekConfig(feature.services, config) }.fold({ "已保存" }, { "保存失败：${it.message}" }) }
            }) { Text("保存") }
            OutlinedButton(onClick = {
                result = "正在测试…"
                scope.launch { result = testDeepSeekConfig(feature.services, config).let { (if (it.success) "连接成功 · " else "连接失败：") + it.message } }
            }, enabled = config.isConfigured) { Text("测试连接") }
        }
        if (result.isNotBlank()) Text(result, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun BilibiliPage(feature: MusicFeatureController, save: (MusicFeatureSettings) -> Unit) {
    val settings = feature.settings
    var login by remember { mutableStateOf(false) }
    // A blank cookie counts as logged out.
    Text(if (settings.bilibiliCookie.isBlank()) "未登录：搜索与下载以游客身份进行" else "已登录", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { login = true }, Modifier.tutorialTarget(TutorialTarget.BiliLogin)) { Text("扫码登录") }
        // Logging out saves an empty cookie, and the button appears only when a cookie is stored.
        if (settings.bilibiliCookie.isNotBlank()) OutlinedButton(onClick = { save(settings.copy(bilibiliCookie = "")) }) { Text("退出登录") }
    }
    // Edited here and written only by 保存, so a half-typed cookie is never stored (nor ends the tutorial's step).
    var cookie by remember(settings.bilibiliCookie) { mutableStateOf(settings.bilibiliCookie) }
    SettingText("或粘贴 Cookie", cookie, secret = true) { cookie = it }
    // Enabled only when the trimmed text differs from the stored cookie; the trimmed text is what
    // gets saved.
    Button(onClick = { save(settings.copy(bilibiliCookie = cookie.trim())) }, enabled = cookie.trim() != settings.bilibiliCookie) { Text("保存") }
    if (login) {
        // The dialog's cookie is saved at once from the current settings, and the dialog closes.
        // Because the stored cookie changes, the cookie field above starts again from it.
        BilibiliQrLoginDialog(feature.services, onDismiss = { login = false }) { cookie ->
            save(feature.settings.copy(bilibiliCookie = cookie))
            login = false
        }
    }
}

@Composable
private fun FoldersPage(feature: MusicFeatureController) {
    val services = feature.services
    // The appearance controller is used here only as an argument to chooseLyricsFolder.
    val appearance = appearanceController(feature)
    val scope = rememberCoroutineScope()
    val lyricsFolder = remember { mutableStateOf("") }
    val folderMessage = remember { mutableStateOf("") }
    // A null folder from storage becomes blank, which the card shows as unset.
    LaunchedEffect(services) { lyricsFolder.value = services.loadCustomLyricsFolder().orEmpty() }
    SettingCard("本地音乐") { Text(services.libraryLocation, style = MaterialTheme.typography.bodyMedium) }
    SettingCard("歌词目录") {
        Text(lyricsFolder.value.ifBlank { "未设置：只在线查找歌词" }, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                scope.launch {
                    // The state holders themselves are passed rather than their values, which lets
                    // the callee update the shown folder and message. A chosen folder is saved on
                    // its own coroutine through the callback.
                    chooseLyricsFolder(appearance, { folder -> scope.launch { services.saveCustomLyricsFolder(folder) } }, lyricsFolder, folderMessage)
                }
            }) { Text("选择目录") }
            // Clearing empties the field at once, stores null in the background, and sets a
            // confirmation message.
            if (lyricsFolder.value.isNotBlank()) OutlinedButton(onClick = {
                lyricsFolder.value = ""
                scope.launch { services.saveCustomLyricsFolder(null) }
                folderMessage.value = "已清除歌词目录"
            }) { Text("清除") }
        }
        if (folderMessage.value.isNotBlank()) Text(folderMessage.value, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SettingCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The card background is surfaceVariant at half alpha.
    Surface(modifier.fillMaxWidth(), MaterialTheme.shapes.medium, MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * secret only masks what is displayed; onChange still receives the plain text.
 */
@Composable
private fun SettingText(label: String, value: String, secret: Boolean = false, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/** A whole-number field; a value outside range is shown but not saved. */
@Composable
private fun SettingNumber(label: String, value: Int, range: IntRange = 0..Int.MAX_VALUE, onChange: (Int) -> Unit) {
    // Keyed on value, so the field starts again from value whenever a save changes it. An
    // out-of-range entry is not saved, so value stays the same and the typed text remains.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Non-digits are dropped and at most nine digits are kept, which always fits in an Int and
    // rules out negatives. For example, typing 1a2b3 leaves 123. With range 1..50, typing 42
    // saves, 99 does not, and an empty field saves nothing.
    OutlinedTextField(
        text, { typed -> text = typed.filter(Char::isDigit).take(9); text.toIntOrNull()?.takeIf { it in range }?.let(onChange) }, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
private fun <T> SettingChoice(label: String, options: List<T>, selected: T, name: (T) -> String, onSelect: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.titleSmall)
    // selected is compared with ==, so options need value equality for the chosen chip to show as
    // selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping a chip calls onSelect even when that chip is already selected, and no chip can
        // be deselected.
        options.forEach { option ->
            FilterChip(option == selected, { onSelect(option) }, { Text(name(option)) })
        }
    }
}
