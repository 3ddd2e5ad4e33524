package com.velvonor.player.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.velvonor.player.model.ThemeMode

/** One complete palette; [ResonanceColors] reads the current one through [LocalResonanceColors]. */
data class ResonancePalette(
    val isDark: Boolean,
    val canvas: Color,
    val canvasElevated: Color,
    val raised: Color,
    val soft: Color,
    val surfaceSubtle: Color,
    val glass: Color,
    val glassLight: Color,
    val glassUltra: Color,
    val glassBorder: Color,
    val glassBorderSubtle: Color,
    val glassBorderGlow: Color,
    val divider: Color,
    val dividerStrong: Color,
    val textPrimary: Color,
    val muted: Color,
    val dim: Color,
    val dimmer: Color,
    val primary: Color,
    val primaryGlow: Color,
    val primarySoft: Color,
    val positive: Color,
    val positiveGlow: Color,
    val positiveSoft: Color,
    val notice: Color,
    val secondary: Color,
    val secondaryGlow: Color,
    val secondarySoft: Color,
    val info: Color,
    val shadow: Color,
)

// Light: teal-grey paper. Text and accents keep at least 4.5:1 against canvas and raised surfaces
// (textPrimary about 15:1, muted about 6:1, primary about 5.5:1); dim and dimmer are for hints only.
val lightResonanceColors = ResonancePalette(
    isDark = false,
    canvas = Color(0xFFF3F6F4),
    canvasElevated = Color(0xFFFFFFFF),
    raised = Color(0xFFFAFCFB),
    soft = Color(0xFFE4EBE8),
    surfaceSubtle = Color(0xFFECF1EE),
    glass = Color(0xD9FFFFFF),
    glassLight = Color(0x99FFFFFF),
    glassUltra = Color(0xF2FFFFFF),
    glassBorder = Color(0x2E193734),
    glassBorderSubtle = Color(0x17193734),
    glassBorderGlow = Color(0x66347D79),
    divider = Color(0x21193734),
    dividerStrong = Color(0x40193734),
    textPrimary = Color(0xFF16201E),
    muted = Color(0xFF4F5E5A),
    dim = Color(0xFF6C7975),
    dimmer = Color(0xFF98A39F),
    primary = Color(0xFF1E6C66),
    primaryGlow = Color(0x59347D79),
    primarySoft = Color(0xFFD5EAE5),
    positive = Color(0xFF1B7A57),
    positiveGlow = Color(0x4D24B88C),
    positiveSoft = Color(0xFFD6EFE3),
    notice = Color(0xFF9A5800),
    secondary = Color(0xFF874C7A),
    secondaryGlow = Color(0x4D874C7A),
    secondarySoft = Color(0xFFF1E2ED),
    info = Color(0xFF2C628C),
    shadow = Color(0x2E29342F),
)

// Dark: deep petrol ground with luminous mint accents, the same roles as the light palette.
val darkResonanceColors = ResonancePalette(
    isDark = true,
    canvas = Color(0xFF0F1719),
    canvasElevated = Color(0xFF172225),
    raised = Color(0xFF1C292D),
    soft = Color(0xFF223237),
    surfaceSubtle = Color(0xFF141E21),
    glass = Color(0xBF1C292D),
    glassLight = Color(0x80263639),
    glassUltra = Color(0xE6283A3E),
    glassBorder = Color(0x33DCEDE7),
    glassBorderSubtle = Color(0x1ADCEDE7),
    glassBorderGlow = Color(0x6670D5C6),
    divider = Color(0x24DCEDE7),
    dividerStrong = Color(0x45DCEDE7),
    textPrimary = Color(0xFFE6F0ED),
    muted = Color(0xFFA7B7B3),
    dim = Color(0xFF83928E),
    dimmer = Color(0xFF5B6966),
    primary = Color(0xFF70D5C6),
    primaryGlow = Color(0x6670D5C6),
    primarySoft = Color(0xFF1D3F3C),
    positive = Color(0xFF5FD39F),
    positiveGlow = Color(0x5524B88C),
    positiveSoft = Color(0xFF1A392D),
    notice = Color(0xFFF0B35B),
    secondary = Color(0xFFE2A8D3),
    secondaryGlow = Color(0x55E2A8D3),
    secondarySoft = Color(0xFF3A2636),
    info = Color(0xFF8DC1EA),
    shadow = Color(0x73000000),
)

/** The full-screen player always draws on the dark palette, whatever the app theme. */
val immersivePlayerColors: ResonancePalette = darkResonanceColors

val LocalResonanceColors = staticCompositionLocalOf { lightResonanceColors }

/** True when the user or the system asked for less motion. */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** False while the window is in the background, so idle animations can stop. */
val LocalAppForeground = staticCompositionLocalOf { true }

/** [millis], or the short reduced-motion duration when motion is reduced. */
@Composable
@ReadOnlyComposable
fun motionDuration(millis: Int): Int =
    if (LocalReducedMotion.current) minOf(millis, ResonanceMotionTokens.ReducedDuration) else millis

/** Provides the palette chosen by [mode], the motion settings and a matching Material scheme. */
@Composable
fun ResonanceTheme(
    mode: ThemeMode,
    reducedMotion: Boolean = false,
    foreground: Boolean = true,
    content: @Composable () -> Unit,
) {
    val dark = when (mode) {
        ThemeMode.Dark -> true
        ThemeMode.Light -> false
        ThemeMode.System -> isSystemInDarkTheme()
    }
    val colors = if (dark) darkResonanceColors else lightResonanceColors
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = colors.primary,
        onPrimary = colors.canvas,
        primaryContainer = colors.primarySoft,
        onPrimaryContainer = colors.textPrimary,
        secondary = colors.secondary,
        secondaryContainer = colors.secondarySoft,
        onSecondaryContainer = colors.textPrimary,
        background = colors.canvas,
        onBackground = colors.textPrimary,
        surface = colors.canvasElevated,
        onSurface = colors.textPrimary,
        surfaceVariant = colors.soft,
        onSurfaceVariant = colors.muted,
        surfaceContainer = colors.raised,
        surfaceContainerHigh = colors.soft,
        outline = colors.dividerStrong,
        outlineVariant = colors.divider,
    )
    CompositionLocalProvider(
        LocalResonanceColors provides colors,
        LocalReducedMotion provides reducedMotion,
        LocalAppForeground provides foreground,
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
