/*
 * Gives a lyric line a rounded highlight: when active, a faint accent fill and a thin accent
 * border fade in, and when inactive both fade back to transparent.
 */
package com.velvonor.player.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.lyricFocus(active: Boolean): Modifier {
    val accent = ResonanceColors.notice
    // The fill alpha is 0.14 on a dark theme and 0.10 on a light one. Inactive lines get
    // Transparent rather than losing the modifier, so the colour can animate both ways.
    val fill by animateColorAsState(
        targetValue = if (active) accent.copy(alpha = if (ResonanceColors.isDark) 0.14f else 0.10f) else Color.Transparent,
        animationSpec = tween(motionDuration(160)),
        label = "lyricFocusFill",
    )
    val edge by animateColorAsState(
        targetValue = if (active) accent.copy(alpha = 0.24f) else Color.Transparent,
        animationSpec = tween(motionDuration(160)),
        label = "lyricFocusEdge",
    )
    val shape = RoundedCornerShape(14.dp)
    // The border is drawn over the fill with the same shape, so both keep the 14dp corners.
    return background(fill, shape).border(1.dp, edge, shape)
}
