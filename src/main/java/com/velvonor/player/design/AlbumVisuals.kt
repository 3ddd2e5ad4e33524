/*
 * Derives an album's colour scheme and draws a procedural sleeve for albums shown without a cover.
 * A seed picks one of a fixed set of palettes, which is both the starting value and the fallback.
 * rememberAlbumAtmosphere loads cover art through ArtworkMemoryCache off the main thread and
 * replaces that palette with colours sampled from the bitmap. The left and right halves of the
 * image are sampled separately, so the glow and edge colours can differ. GenerativeAlbumSleeve
 * uses only the seeded palette.
 */
package com.velvonor.player.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velvonor.player.platform.ArtworkMemoryCache
import java.util.concurrent.CancellationException
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Three colours taken from an album: a dark [base], its [glow] and the [edge] light. */
data class AlbumAtmosphere(val base: Color, val glow: Color, val edge: Color)

private val sleevePalettes = listOf(
    AlbumAtmosphere(Color(0xFF173B40), Color(0xFF70D5C6), Color(0xFFE4C68F)),
    AlbumAtmosphere(Color(0xFF3D2A35), Color(0xFFDC9E78), Color(0xFFE0B8C5)),
    AlbumAtmosphere(Color(0xFF232D4F), Color(0xFF95A7E1), Color(0xFFE7B0A4)),
    AlbumAtmosphere(Color(0xFF193B39), Color(0xFF88BCAF), Color(0xFFDAD3A8)),
)

val LocalAlbumAtmosphere = staticCompositionLocalOf { albumAtmosphere(0) }

/**
 * Picks a palette by seed modulo the palette count, so any Int, negatives included, maps to a
 * valid index; seed -1 gives index 3 and seed 6 gives index 2.
 */
fun albumAtmosphere(seed: Int): AlbumAtmosphere =
    sleevePalettes[seed.mod(sleevePalettes.size).let { if (it < 0) it + sleevePalettes.size else it }]

/**
 * Returns fallback only when neither half of the image has a usable pixel.
 */
fun atmosphereFromBitmap(bitmap: ImageBitmap, fallback: AlbumAtmosphere): AlbumAtmosphere {
    val colors = bitmap.toPixelMap()
    val left = sample(colors, bitmap, right = false)
    val right = sample(colors, bitmap, right = true)
    // Glow prefers the left half and edge prefers the right, so a one-sided image still yields a
    // full scheme with glow and edge equal.
    val glow = left ?: right ?: return fallback
    return AlbumAtmosphere(
        base = lerp(Color(0xFF0B0E14), glow, 0.15f),
        glow = glow,
        edge = right ?: glow,
    )
}

@Composable
fun rememberAlbumAtmosphere(seed: Int, artworkPath: String?, audioSource: String?): AlbumAtmosphere {
    // Reading the cache revision makes the producer restart when cached artwork changes, even if
    // the path and source strings stay the same.
    val revision by ArtworkMemoryCache.revision.collectAsState()
    val fallback = remember(seed) { albumAtmosphere(seed) }
    return produceState(initialValue = fallback, seed, artworkPath, audioSource, revision) {
        // Resetting to the seeded palette first keeps the previous album's colours from showing
        // while the new artwork loads or after it fails.
        value = fallback
        if (artworkPath.isNullOrBlank() && audioSource.isNullOrBlank()) return@produceState
        try {
            // Prefer the artwork file, then fall back to art embedded in the audio source.
            val bitmap = withContext(Dispatchers.IO) {
                // Embedded art is looked up under the "embedded:" prefix so it gets its own cache
                // key apart from artwork files; if both lookups return null, the fallback stays.
                artworkPath?.takeIf { it.isNotBlank() }?.let { ArtworkMemoryCache.load(it) }
                    ?: audioSource?.takeIf { it.isNotBlank() }?.let { ArtworkMemoryCache.load("embedded:$it") }
            } ?: return@produceState
            value = withContext(Dispatchers.Default) { atmosphereFromBitmap(bitmap, fallback) }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a restarted or disposed producer stops instead of
            // writing the fallback.
            if (e is CancellationException) throw e
            value = fallback
        }
    }.value
}

@Composable
fun GenerativeAlbumSleeve(seed: Int, modifier: Modifier = Modifier, corner: Dp = 12.dp) {
    val colors = remember(seed) { albumAtmosphere(seed) }
    Box(
        modifier
            .clip(RoundedCornerShape(corner))
            .drawWithCache {
                // Clamped to 1 so later sizes stay positive on a zero-sized box.
                val side = size.minDimension.coerceAtLeast(1f)
                val base = Brush.linearGradient(
                    listOf(
                        lerp(colors.base, Color.Black, 0.22f),
                        colors.base,
                        lerp(colors.base, colors.glow, 0.2f),
                    ),
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                )
                // The sun sits 70% across and 30% down; the haze, sun gradient and sun circle all
                // scale with the shorter side.
                val sunCenter = Offset(size.width * 0.70f, size.height * 0.30f)
                val haze = Brush.radialGradient(
                    listOf(colors.edge.copy(alpha = 0.24f), Color.Transparent),
                    sunCenter,
                    side * 0.56f,
                )
                val sun = Brush.linearGradient(
                    listOf(colors.edge, lerp(colors.edge, colors.glow, 0.3f)),
                    sunCenter - Offset(0f, side * 0.18f),
                    sunCenter + Offset(0f, side * 0.18f),
                )
                // Gives each seed one of 11 horizontal wave offsets from 0 to about 1.36 radians;
                // seed 5 gives about 0.68.
                val phase = (seed % 11 / 11f) * 1.5f
                val lineCount = 18
                // Each of the 18 ridges is 49 points across the full width; each line sits 0.035
                // of the height lower than the one before, with a slightly larger amplitude. The
                // lowest lines extend past the bottom edge and are cut off by the clip.
                val ridges = List(lineCount) { line ->
                    Path().apply {
                        for (index in 0..48) {
                            val x = index / 48f
                            val wave = sin(x * 5.5f + phase + line * 0.08f) * (0.12f + line * 0.002f)
                            val y = 0.48f + line * 0.035f + wave + x * 0.08f
                            if (index == 0) moveTo(x * size.width, y * size.height)
                            else lineTo(x * size.width, y * size.height)
                        }
                    }
                }
                val topOrbit = Brush.linearGradient(
                    listOf(colors.glow.copy(alpha = 0.65f), colors.edge.copy(alpha = 0.36f)),
                    Offset(0f, size.height * 0.5f),
                    Offset(size.width, size.height),
                )
                val shade = Brush.verticalGradient(
                    listOf(Color.Transparent, colors.base.copy(alpha = 0.75f)),
                    startY = size.height * 0.7f,
                )
                // Drawing order sets the layering: backdrop, haze, sun, ridges, then the bottom
                // shade over them all.
                onDrawBehind {
                    drawRect(base)
                    drawRect(haze)
                    drawCircle(sun, radius = side * 0.16f, center = sunCenter)
                    // Every fourth ridge (0, 4, 8, 12, 16) is drawn about 2.5 times thicker than
                    // the rest.
                    ridges.forEachIndexed { index, path ->
                        drawPath(
                            path,
                            brush = topOrbit,
                            style = Stroke(side * if (index % 4 == 0) 0.005f else 0.002f),
                        )
                    }
                    drawRect(shade)
                }
            },
    )
}

// Weighted average of the saturated pixels on one half of an 8x8 grid, scaled to a bright tone.
private fun sample(colors: PixelMap, image: ImageBitmap, right: Boolean): Color? {
    var red = 0.0f
    var green = 0.0f
    var blue = 0.0f
    var weight = 0.0f
    // Samples interior points at 1/9 to 8/9 of each axis, so image borders are skipped; with width
    // 90, columns 4 and 5 read x = 40 and x = 50.
    for (row in 1..8) for (column in 1..8) {
        if ((column > 4) != right) continue
        val color = colors[
            (image.width * column / 9).coerceIn(0, image.width - 1),
            (image.height * row / 9).coerceIn(0, image.height - 1)
        ]
        val high = maxOf(color.red, color.green, color.blue)
        val low = minOf(color.red, color.green, color.blue)
        // Skips pixels that are mostly transparent, nearly black or nearly grey.
        if (color.alpha < 0.75f || high < 0.08f || high - low < 0.04f) continue
        // Weight is saturation times a factor that peaks at mid brightness: 0.8 at high 0.5, 0.3
        // at high 1. The pixel (0.8, 0.2, 0.2) weighs 0.75 × 0.62 ≈ 0.465.
        val vivid = (high - low) / high * (0.3f + high * (1f - high) * 2f)
        red += color.red * vivid
        green += color.green * vivid
        blue += color.blue * vivid
        weight += vivid
    }
    // The weight total is only used to detect that no pixel qualified; it is not used in the
    // division below.
    if (weight == 0f) return null
    // The brightest channel is scaled to 0.92 and the others keep their ratios, so the lone pixel
    // above becomes (0.92, 0.23, 0.23).
    val brightest = maxOf(red, green, blue)
    return Color(
        (red / brightest * 0.92f).coerceIn(0f, 1f),
        (green / brightest * 0.92f).coerceIn(0f, 1f),
        (blue / brightest * 0.92f).coerceIn(0f, 1f),
    )
}
