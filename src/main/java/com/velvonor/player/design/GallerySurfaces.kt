/*
 * Builds the gallery's shadowed surfaces: shared drop shadows, a rounded panel face, a square
 * artwork frame and a round glass control, all coloured from GalleryTokens and ResonanceColors.
 * galleryShadow is applied before clip in each shadowed surface, so the shadow is drawn outside
 * the clipped shape while the background and border stay inside it.
 */
package com.velvonor.player.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

// Standard panel drop cast: a wide soft shadow scaled by depth, plus a tight
// 1dp contact shadow directly under the edge.
@Composable
fun Modifier.galleryShadow(shape: Shape, depth: Dp = 8.dp): Modifier =
    this.dropShadow(shape, Shadow(radius = depth * 0.75f, color = GalleryTokens.cast, offset = DpOffset(0.dp, depth * 0.45f)))
        .dropShadow(shape, Shadow(radius = 1.dp, color = GalleryTokens.cast.copy(alpha = 0.12f), offset = DpOffset(0.dp, 1.dp)))

// The pedestal face content sits on: shadowed, clipped, filled and outlined
// purely from gallery tokens.
@Composable
fun Modifier.galleryPlinth(corner: Dp = GalleryTokens.plinthCorner, depth: Dp = 3.dp): Modifier {
    // One shape is reused for shadow, clip and border so all three outlines line up.
    val shape = RoundedCornerShape(corner)
    // With the default 3dp depth the wide shadow gets a 2.25dp radius and a 1.35dp downward
    // offset.
    return galleryShadow(shape, depth)
        .clip(shape)
        .background(GalleryTokens.face)
        .border(1.dp, GalleryTokens.edge, shape)
}

/**
 * The 4dp bottom padding is taken before aspectRatio, so the square sits above 4dp of reserved
 * space, close to the 3.6dp drop of its 8dp shadow.
 */
@Composable
fun GalleryArtworkMount(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .padding(bottom = 4.dp)
            .aspectRatio(1f)
            .galleryShadow(RoundedCornerShape(GalleryTokens.artworkCorner), 8.dp)
            .clip(RoundedCornerShape(GalleryTokens.artworkCorner))
            .border(1.dp, ResonanceColors.divider.copy(alpha = if (ResonanceColors.isDark) 0.35f else 0.6f), RoundedCornerShape(GalleryTokens.artworkCorner))
            .background(ResonanceColors.soft),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Size comes first, so the 4dp padding is taken from the 48dp box and leaves a 40dp circle.
 */
@Composable
fun Modifier.glassControlSurface(): Modifier =
    size(48.dp)
        .padding(4.dp)
        .clip(CircleShape)
        .background(ResonanceColors.glassLight)
        .border(1.dp, ResonanceColors.glassBorder, CircleShape)
