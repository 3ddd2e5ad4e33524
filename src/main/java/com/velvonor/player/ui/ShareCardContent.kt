/*
 * Models the two kinds of shareable card and shows either one in a frosted dialog. The share text
 * is built from the persona or the playlist, shown in the body, and copied to the clipboard by the
 * confirm button, which then dismisses the dialog. Persona cards also show a subtitle and a radar
 * chart above the text.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.TastePersona

/**
 * Because the class is sealed, each when over it below must cover both cards, and adding a variant
 * breaks those expressions until it is handled.
 */
sealed class ShareCardContent {
    data class PersonaCard(val persona: TastePersona) : ShareCardContent()
    data class PlaylistCard(val playlist: Playlist) : ShareCardContent()
}

/** Shows a share card; sharing copies its text to the clipboard. */
@Composable
fun ShareCardDialog(content: ShareCardContent, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    val shareText = when (content) {
        is ShareCardContent.PersonaCard -> with(content.persona) {
            "我的音乐品味画像：$title\n$subtitle\n$summary\n主导氛围：$dominantVibe" +
                (if (topArtists.isEmpty()) "" else "\n偏好歌手：${topArtists.joinToString("、")}")
        }
        is ShareCardContent.PlaylistCard -> with(content.playlist) {
            "歌单：$name（${tracks.size} 首）\n" + tracks.take(10).joinToString("\n") { "${it.title} - ${it.artist}" }
        }
    }
    FrostedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(shareText)); onDismiss() }) { Text("复制分享文字") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = {
            Text(
                when (content) {
                    is ShareCardContent.PersonaCard -> content.persona.title
                    is ShareCardContent.PlaylistCard -> content.playlist.name
                },
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (content is ShareCardContent.PersonaCard) {
                    Text(content.persona.subtitle, color = ResonanceColors.primary)
                    TasteRadarChart(content.persona.dimensions, Modifier.size(200.dp))
                }
                Text(shareText, color = ResonanceColors.muted)
            }
        },
    )
}
