/*
 * Draws a full-size backdrop behind player content: a plain canvas fill unless immersive,
 * otherwise the current track's artwork, blurred and desaturated, under two canvas-coloured
 * scrims. Artwork loads off the main thread through ArtworkMemoryCache and reloads when the
 * track's artwork path, source URI or the cache's revision changes. While no bitmap is available,
 * a gradient built from the album atmosphere stands in, and Crossfade blends between the two
 * states.
 */
package com.velvonor.player.design

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ArtworkMemoryCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
fun FrostedBackdrop(
    track: Track?,
    modifier: Modifier = Modifier,
    immersive: Boolean = false,
) {
    // Non-immersive callers get only a canvas-coloured box, so nothing is loaded or collected.
    if (!immersive) {
        Box(modifier.background(ResonanceColors.canvas))
        return
    }
    val artworkRevision by ArtworkMemoryCache.revision.collectAsState()
    // produceState relaunches this loader whenever the path, URI or cache revision changes, so a
    // bumped revision reloads the same track's artwork.
    val artwork by produceState<ImageBitmap?>(
        initialValue = null,
        track?.artworkPath,
        track?.sourceUri,
        artworkRevision,
    ) {
        value = try {
            withContext(Dispatchers.IO) {
                // The explicit path is tried first. A blank path or a null load result falls
                // through to the source file's embedded artwork under an "embedded:" key.
                track?.artworkPath?.takeIf { it.isNotBlank() }?.let { ArtworkMemoryCache.load(it) }
                    // Fall back to the artwork embedded in the source file.
                    ?: track?.sourceUri?.takeIf { it.isNotBlank() }?.let { uri ->
                        ArtworkMemoryCache.load("embedded:$uri")
                    }
            }
        } catch (exception: Exception) {
            // Cancellation is rethrown so a superseded load stops when the keys change. Any other
            // failure yields null, which shows the gradient fallback.
            if (exception is CancellationException) throw exception
            null
        }
    }
    val canvas = ResonanceColors.canvas
    val darkMode = ResonanceColors.isDark
    // A track without a seed uses 0, so the fallback gradient still has colours.
    val atmosphere = rememberAlbumAtmosphere(
        track?.artworkSeed ?: 0,
        track?.artworkPath,
        track?.sourceUri,
    )
    Box(modifier.clipToBounds().background(canvas)) {
        Crossfade(
            targetState = artwork,
            modifier = Modifier.matchParentSize(),
            animationSpec = tween(motionDuration(300)),
            label = "frostedAlbum",
        ) { bitmap ->
            if (bitmap != null) {
                // Saturation 0.65 keeps about two thirds of the artwork's colour, muting it
                // beneath the content.
                val immersiveFilter = remember {
                    ColorFilter.colorMatrix(
                        ColorMatrix().apply { setToSaturation(0.65f) },
                    )
                }
                // Scaling by 1.14 pushes the blur's soft edges past the box, where clipToBounds
                // cuts them off, so the image fills the box edge to edge.
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    colorFilter = immersiveFilter,
                    modifier = Modifier
                        .fillMaxSize()
                        .scale(1.14f)
                        .blur(if (immersive) 64.dp else 56.dp),
                )
            } else {
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(
                                atmosphere.edge.copy(alpha = 0.7f),
                                atmosphere.glow.copy(alpha = 0.55f),
                                canvas,
                            ),
                        ),
                    ),
                )
            }
        }
        // A flat canvas tint dims the artwork toward the canvas colour. Dark mode uses a lighter
        // 0.38 alpha, and light mode uses 0.58.
        Box(
            Modifier.matchParentSize().background(
                canvas.copy(
                    if (immersive) {
                        if (darkMode) 0.38f else 0.58f
                    } else {
                        if (darkMode) 0.48f else 0.52f
                    },
                ),
            ),
        )
        // This gradient deepens toward the bottom, from 0.08 to 0.26 alpha, so the lower edge
        // merges into the canvas.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    listOf(
                        canvas.copy(alpha = 0.08f),
                        canvas.copy(alpha = if (immersive) 0.26f else 0.12f),
                    ),
                ),
            ),
        )
    }
}
