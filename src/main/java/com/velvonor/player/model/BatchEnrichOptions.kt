/*
 * Holds flags for a batch enrich run; all default to on except forceRefresh.
 */
package com.velvonor.player.model

data class BatchEnrichOptions(
    val enrichCover: Boolean = true,
    val enrichLyrics: Boolean = true,
    val enrichArtistAndAlbum: Boolean = true,
    val useAiFallback: Boolean = true,
    val forceRefresh: Boolean = false
)
