package com.velvonor.player.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shared geometry and colour tokens for the gallery surfaces.
object GalleryTokens {
    val artworkCorner: Dp = 14.dp
    val plinthCorner: Dp = 18.dp


    val shelfHeight: Dp = 0.dp

    // Colours mapped onto ResonanceColors: the face is the resting panel
    // surface, the edge its hairline, and the highlight a top sheen.
    val face: Color
        /**
         * These are getters, so every read follows the current ResonanceColors theme.
         */
        @Composable @ReadOnlyComposable get() = ResonanceColors.glass
    val edge: Color
        @Composable @ReadOnlyComposable get() = ResonanceColors.glassBorderSubtle
    val highlight: Color
        @Composable @ReadOnlyComposable get() = if (ResonanceColors.isDark) Color(0xFF384649) else Color.White
    val cast: Color
        /**
         * This alpha only shapes the wide cast. The contact shadow replaces it with 0.12 in both
         * themes.
         */
        @Composable @ReadOnlyComposable get() =
            if (ResonanceColors.isDark) Color.Black.copy(alpha = 0.45f) else Color(0xFF29342F).copy(alpha = 0.12f)
}
