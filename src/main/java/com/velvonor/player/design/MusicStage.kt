/*
 * Supplies visual pieces for the playback screen: a looping phase value, a tinted backdrop built
 * from an album atmosphere, and a glass-style dock modifier. The phase advances only while playing
 * is true, the app is in the foreground and reduced motion is off. Otherwise its value stays where
 * it last stopped.
 */
package com.velvonor.player.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive

@Composable
fun rememberPlaybackVisualPhase(playing: Boolean, periodMillis: Int): State<Float> {
    val animate = playing && LocalAppForeground.current && !LocalReducedMotion.current
    val phase = remember { Animatable(0f) }
    // The effect is keyed on animate and periodMillis, so changing either cancels the loop and
    // restarts it from the current phase value.
    LaunchedEffect(animate, periodMillis) {
        if (!animate) return@LaunchedEffect
        while (isActive) {
            phase.animateTo(
                phase.value + 6.2831855f,
                animationSpec = tween(durationMillis = periodMillis, easing = LinearEasing),
            )
            // Wrap back into one turn so the value stays bounded.
            phase.snapTo(phase.value % 6.2831855f)
        }
    }
    return phase.asState()
}

@Composable
fun MusicStageBackdrop(
    seed: Int,
    playing: Boolean,
    modifier: Modifier = Modifier,
    atmosphere: AlbumAtmosphere = albumAtmosphere(seed),
) {
    val canvas = ResonanceColors.canvas
    // The wash runs top to bottom from the atmosphere edge at 8% alpha, to its glow at 4%, to
    // transparent, and is layered over the solid canvas colour.
    val wash = listOf(
        atmosphere.edge.copy(alpha = 0.08f),
        atmosphere.glow.copy(alpha = 0.04f),
        Color.Transparent,
    )
    Box(
        modifier = modifier
            .background(canvas)
            .background(Brush.verticalGradient(wash)),
    )
}

fun Modifier.musicSleevePerspective(): Modifier =
    this

@Composable
fun Modifier.musicDock(): Modifier {
    val shape = RoundedCornerShape(24.dp)
    return resonanceGlass(
        shape = shape,
        blurRadius = 8.dp,
    )
}
