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
    val Canvas: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.canvas
    /**
     * Surface below reads this same canvasElevated field, so changing the palette value changes
     * both properties together.
     */
    val CanvasElevated: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.canvasElevated
    
    // Surface hierarchy
    val Raised: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.raised
    val Soft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.soft
    
    // Surface resolves to the elevated canvas color
    val Surface: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.canvasElevated
    /**
     * SurfaceSubtle has its own field and is not derived from Surface.
     */
    val SurfaceSubtle: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.surfaceSubtle
    
    // Glass surfaces
    val Glass: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glass
    val GlassLight: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassLight
    val GlassUltra: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassUltra
    
    // Glass borders
    val GlassBorder: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassBorder
    val GlassBorderSubtle: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassBorderSubtle
    val GlassBorderGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.glassBorderGlow

    // Dividers
    val Divider: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.divider
    val DividerStrong: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.dividerStrong

    // Text
    val TextPrimary: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.textPrimary
    val Muted: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.muted
    val Dim: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.dim
    val Dimmer: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.dimmer
    
    // Accent colors
    val Primary: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.primary
    /**
     * The Glow and Soft variants are separate palette fields, not computed from Primary. Adjusting
     * Primary alone leaves them unchanged.
     */
    val PrimaryGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.primaryGlow
    val PrimarySoft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.primarySoft
    
    val Positive: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.positive
    val PositiveGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.positiveGlow
    val PositiveSoft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.positiveSoft

    /**
     * Notice has no Glow or Soft counterparts, unlike Primary, Positive and Secondary.
     */
    val Notice: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.notice
    
    val Secondary: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.secondary
    val SecondaryGlow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.secondaryGlow
    val SecondarySoft: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.secondarySoft
    /**
     * Info likewise exposes only a single base color.
     */
    val Info: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.info
    
    // Shadows
    val Shadow: Color @Composable @ReadOnlyComposable get() = LocalResonanceColors.current.shadow
}
