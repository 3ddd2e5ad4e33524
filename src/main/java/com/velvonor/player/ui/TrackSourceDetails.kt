/*
 * Renders a track's detail panel as one vertical column. It holds an artist/album header, an
 * optional tonal button wired to the caller's callback and an optional listening-stats card, then
 * rows describing where the audio and cover came from. Every origin row tolerates a null origin
 * and falls back to placeholder text, so tracks without provenance records still show something.
 * The preset is shown only inside the stats card, so a preset passed without stats is not
 * displayed.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackListeningStats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TrackSourceDetails(
    track: Track,
    origin: MediaOrigin?,
    stats: TrackListeningStats? = null,
    preset: AudioEffectPreset? = null,
    onAskAiSimilar: (() -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${track.artist} · ${track.album}", style = MaterialTheme.typography.bodyMedium)

        // The button appears only when a callback is supplied, so the caller controls its
        // visibility by passing null or not.
        if (onAskAiSimilar != null) {
            FilledTonalButton(
                onClick = onAskAiSimilar,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = ResonanceColors.primarySoft,
                    contentColor = ResonanceColors.primary
                )
            ) { Text("问问 AI 哪里相似（即将上线）") }
        }

        if (stats != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ResonanceColors.canvasElevated.copy(alpha = 0.7f))
                    .border(1.dp, ResonanceColors.divider.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "🎧 累计听歌时长：${stats.formattedDuration}",
                    color = ResonanceColors.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(
                    "🔁 累计播放次数：${stats.playCount} 次",
                    color = ResonanceColors.muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // A lastPlayedAt of zero or below is treated as never played, so no date row
                // appears.
                if (stats.lastPlayedAt > 0L) {
                    // A new formatter is built on each composition; it renders the stored epoch
                    // milliseconds as year-month-day hour:minute in the device's default locale
                    // and time zone.
                    val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(stats.lastPlayedAt))
                    Text(
                        "📅 上次收听：$dateStr",
                        color = ResonanceColors.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Off is treated like null, so the effect line appears only when an actual effect
                // is active.
                if (preset != null && preset != AudioEffectPreset.Off) {
                    Text(
                        "🎛️ 当前音效：${preset.displayName}（${preset.subtitle}）",
                        color = ResonanceColors.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        Text("音频：" + (origin?.version ?: "版本未确认"))
        // takeIf sends a blank source string to the fallback text just as a null one would.
        val sourceDisplay = origin?.source?.takeIf(String::isNotBlank) ?: "本地文件／旧导入记录"
        Text("来源：$sourceDisplay")
        // A non-null coverKind wins. Only when origin or coverKind is null does the presence of
        // artworkPath choose between the two fallback texts.
        val coverDisplay = origin?.coverKind
            ?: if (track.artworkPath != null) "已有图片，来源未记录" else "本地内嵌封面或待匹配"
        Text("封面：$coverDisplay")
        // The comparison with true is needed because the safe-call chain yields Boolean?. It also
        // lets origin be smart-cast to non-null inside the block.
        if (origin?.coverSource?.isNotBlank() == true) {
            Text("封面目录：${origin.coverSource}")
        }
        if (origin?.albumId?.isNotBlank() == true) {
            Text("专辑标识：${origin.albumId}")
        }
        // Each element is dropped when missing, blank or non-positive, so the row lists only known
        // facts. For example, format "flac", bitrate 320000, sample rate 44100 and 2 channels give
        // "FLAC · 320 kbps · 44100 Hz · 2 声道". Bitrate is integer-divided, so 999 shows as 0 kbps.
        val technical = listOfNotNull(
            origin?.format?.takeIf(String::isNotBlank)?.uppercase(Locale.ROOT),
            origin?.bitrate?.takeIf { it > 0L }?.let { "${it / 1000} kbps" },
            origin?.sampleRate?.takeIf { it > 0 }?.let { "$it Hz" },
            origin?.channels?.takeIf { it > 0 }?.let { "$it 声道" }
        )
        // An empty list produces no row at all rather than an empty label.
        if (technical.isNotEmpty()) Text("实际文件：${technical.joinToString(" · ")}")
        // The disclaimer depends only on preserved and is shown for every non-null origin.
        if (origin != null) Text(
            if (origin.preserved) "保存原音轨；编码参数不能证明母带质量。"
            else "经过格式转换／旧记录未标明；不根据输出码率推定原音质。",
            style = MaterialTheme.typography.bodySmall
        )
        if (origin?.evidence?.isNotBlank() == true) {
            Text(origin.evidence, style = MaterialTheme.typography.bodySmall)
        }
        // A null or blank sourceUri is read as the file not being on the device, which prompts the
        // re-download hint.
        if (track.sourceUri.isNullOrBlank()) {
            Text("本地未下载，可到“下载与空间”重新获取。", color = MaterialTheme.colorScheme.primary)
        }
    }
}
