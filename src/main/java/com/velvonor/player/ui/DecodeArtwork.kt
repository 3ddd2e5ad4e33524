/*
 * Loads artwork from the memory cache, preferring the artwork path over the audio source's
 * embedded key.
 */
package com.velvonor.player.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.velvonor.player.platform.ArtworkMemoryCache

internal suspend fun decodeArtwork(
    artworkPath: String?,
    audioSource: String?,
): ImageBitmap? {
    // A blank path or a cache miss falls through to the embedded lookup.
    artworkPath?.takeIf { it.isNotBlank() }?.let { path ->
        ArtworkMemoryCache.load(path)?.let { return it }
    }
    audioSource?.takeIf { it.isNotBlank() }?.let { source ->
        return ArtworkMemoryCache.load("embedded:$source")
    }
    return null
}
