/*
 * Rounded-corner shapes for artwork, buttons, panels and cards; Capsule's 999dp radius is clamped
 * to half the shorter side, giving pill ends.
 */
package com.velvonor.player.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object ResonanceShapes {
    val ArtworkSmall = RoundedCornerShape(8.dp)
    val Artwork = RoundedCornerShape(14.dp)
    val ArtworkLarge = RoundedCornerShape(20.dp)
    val Button = RoundedCornerShape(12.dp)
    val Panel = RoundedCornerShape(16.dp)
    val Capsule = RoundedCornerShape(999.dp)
    val Card = RoundedCornerShape(16.dp)
}
