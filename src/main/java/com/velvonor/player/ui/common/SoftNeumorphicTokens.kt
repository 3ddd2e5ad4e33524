/*
 * Holds the fixed Compose colors of the soft neumorphic dashboard as plain vals on one singleton
 * object, grouped by where they apply; nothing is computed or changed at runtime.
 */
package com.velvonor.player.ui.common

import androidx.compose.ui.graphics.Color

/**
 * Design tokens for the soft neumorphic dashboard.
 */
object SoftNeumorphicTokens {

    // ── Hero gradient ──────────────────────────────────────────────────
    val HeroGradientStart  = Color(0xFF347D79)
    /**
     * Each literal is packed ARGB with a leading FF alpha byte, so every token here is fully
     * opaque.
     */
    val HeroGradientMiddle = Color(0xFF286E68)
    val HeroGradientEnd    = Color(0xFF1C5F5B)

    // ── Active-state accents ───────────────────────────────────────────
    val ActiveEmerald      = Color(0xFF24B88C)
    val ActiveEmeraldGlow  = Color(0xFF247B61)

    // ── Active heart ───────────────────────────────────────────────────
    val ActiveHeart        = Color(0xFFFF385C)

    // ── Disc gradient — light theme ────────────────────────────────────
    val DiscLightGradStart = Color(0xFFFFFFFF)
    val DiscLightGradMid   = Color(0xFFF7FBF9)
    val DiscLightGradEnd   = Color(0xFFE2EBE8)

    // ── Disc gradient — dark theme ─────────────────────────────────────
    val DiscDarkGradStart  = Color(0xFF28393F)
    /**
     * The dark disc stops mirror the light set's start, mid and end names, so a theme switch can
     * swap them one for one.
     */
    val DiscDarkGradMid    = Color(0xFF1E2C31)
    val DiscDarkGradEnd    = Color(0xFF141F23)

    // ── Icon accents ───────────────────────────────────────────────────
    val IconPetroleumTeal  = Color(0xFF193734)
    val IconLuminousMint   = Color(0xFFDCEDE7)
}
