/*
 * Two static information pages, both drawn inside ToolPage with a back action. The first shows the
 * app version, the release date and the list of release highlights. The second explains the audio
 * effect presets, unified loudness and per-track volume calibration. Neither page keeps state:
 * each reads only constants and the AudioEffectPreset entries.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.APP_RELEASE_DATE
import com.velvonor.player.model.APP_RELEASE_HIGHLIGHTS
import com.velvonor.player.model.APP_VERSION
import com.velvonor.player.model.AudioEffectPreset

/** Version, release date and this release's highlights. */
@Composable
fun AboutScreen(compact: Boolean, onBack: () -> Unit) {
    ToolPage("关于 Resonance", onBack, compact, "返回") {
        Text("版本 $APP_VERSION", style = MaterialTheme.typography.titleLarge)
        Text("发布日期 $APP_RELEASE_DATE", color = ResonanceColors.muted)
        SectionHeader("本次更新")
        // Each highlight becomes its own bullet line. An empty list shows only the section header.
        APP_RELEASE_HIGHLIGHTS.forEach { Text("· $it", Modifier.padding(bottom = 6.dp)) }
    }
}

/** What the player's audio options do: effect presets, unified loudness and volume calibration. */
@Composable
fun AudioHelpScreen(compact: Boolean, onBack: () -> Unit) {
    ToolPage("音频说明", onBack, compact, "返回") {
        SectionHeader("音效预设")
        Text("在完整播放器的播放选项中选择，对所有歌曲生效，随时可切回默认原声。", color = ResonanceColors.muted)
        // The preset list follows AudioEffectPreset.entries, so a new enum entry appears here with
        // its displayName and subtitle without any change to this screen.
        AudioEffectPreset.entries.forEach { preset ->
            Text(preset.displayName, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
            Text(preset.subtitle, style = MaterialTheme.typography.bodySmall)
        }
        SectionHeader("统一播放音量")
        Text("统一播放音量在本机分析响度，不改写原始音频。每首歌按 EBU R128 测得整体响度后，以 -14 LUFS 为目标调整增益，真峰值保持在 -1 dBTP 以下，最多提升 14 dB；结果缓存在本机，同一文件不重复分析。")
        SectionHeader("音量校准")
        Text("个别歌曲仍偏响或偏轻时，可在支持的设备上播放时为这首歌校准音量：按耳朵调到合适的音量后结束校准，校准增益保存在本机，下次播放自动使用；清除校准后恢复统一播放音量。")
    }
}
