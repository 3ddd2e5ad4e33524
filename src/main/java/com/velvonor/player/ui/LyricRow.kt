/*
 * Renders one lyric as a centered column: the line text, then the translation only when it is
 * non-blank. The row is clickable only when a handler is given. Both the highlight colour and the
 * fading depend on synchronized, so unsynchronized lyrics show every row at full opacity in the
 * plain text colour.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LyricLine

/**
 * One lyric line with its translation under it. The active line is lit; lines further from it fade,
 * and a timed line seeks there when clicked.
 */
@Composable
fun LyricRow(
    line: LyricLine,
    isActive: Boolean,
    synchronized: Boolean,
    lyricStyle: TextStyle,
    translationStyle: TextStyle,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    distanceFromActive: Int = 0,
) {
    // Only synchronized, inactive rows fade. Alpha drops 0.12 for each step of distanceFromActive
    // and stops at 0.35. Distance 3 gives 1 - 0.36 = 0.64, and distance 6 gives 0.35 rather than
    // 0.28. With the default distance of 0, an inactive row stays fully opaque.
    Column(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .alpha(if (!synchronized || isActive) 1f else (1f - distanceFromActive * 0.12f).coerceAtLeast(0.35f))
            .padding(vertical = 6.dp, horizontal = 12.dp),
    ) {
        Text(
            line.text, style = lyricStyle, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
            color = if (isActive && synchronized) ResonanceColors.primary else ResonanceColors.textPrimary,
        )
        line.translatedText?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = translationStyle, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), color = ResonanceColors.muted)
        }
    }
}
