/*
 * Exposes the current Resonance palette as named colors for Compose code. Each getter reads
 * LocalResonanceColors.current at the point it is called, so it only works inside a composable and
 * returns whatever palette the nearest provider supplies. Because the getters are marked
 * ReadOnlyComposable, reading them adds no composition groups of their own. Holding no state, the
 * object forwards every read to the provided palette, and only surface maps to a field with a
 * different name.
 */
package com.velvonor.player.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Global accessor for Resonance Design System colors.
 * These properties resolve the current color palette from LocalResonanceColors.
 */
object ResonanceColors {
    // Theme & Ground
    val isDark: Boolean @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.isDark
    val canvas: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.canvas
    /**
     * The surface accessor below also returns this same palette field, so changing canvasElevated
     * in a palette changes both canvasElevated and surface.
     */
    val canvasElevated: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.canvasElevated
    
    // Surface hierarchy
    val raised: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.raised
    val soft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.soft
    
    // Surface resolves to the elevated canvas color
    val surface: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.canvasElevated
    /**
     * Unlike surface, this reads its own palette field, so it can differ from canvasElevated.
     */
    val surfaceSubtle: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.surfaceSubtle
    
    // Glass surfaces
    val glass: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glass
    /**
     * Each glass level reads a separate palette field; nothing here derives one from another, such
     * as by adjusting alpha.
     */
    val glassLight: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassLight
    val glassUltra: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassUltra
    
    // Glass borders
    val glassBorder: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassBorder
    val glassBorderSubtle: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassBorderSubtle
    val glassBorderGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassBorderGlow

    // Dividers
    val divider: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.divider
    val dividerStrong: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.dividerStrong

    // Text
    val textPrimary: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.textPrimary
    /**
     * These text tones are separate palette fields passed through unchanged; any contrast order
     * among them depends on the palette that is provided.
     */
    val muted: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.muted
    val dim: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.dim
    val dimmer: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.dimmer
    
    // Accent colors
    val primary: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.primary
    val primaryGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.primaryGlow
    val primarySoft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.primarySoft
    
    /**
     * Like primary and secondary, positive has base, glow and soft variants, each read from its
     * own field.
     */
    val positive: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.positive
    val positiveGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.positiveGlow
    val positiveSoft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.positiveSoft

    /**
     * Notice has only a base color here, with no glow or soft variant.
     */
    val notice: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.notice
    
    val secondary: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.secondary
    val secondaryGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.secondaryGlow
    val secondarySoft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.secondarySoft
    /**
     * Like notice, info has only a single color and no glow or soft variant.
     */
    val info: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.info
    
    // Shadows
    val shadow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.shadow
}
