/*
 * Bundles persona text, taste scores and top artists; generatedAt defaults to the wall-clock time
 * at construction.
 */
package com.velvonor.player.model

data class TastePersona(
    val title: String,
    val subtitle: String,
    val summary: String,
    val dimensions: TasteDimensions,
    val topArtists: List<String>,
    val dominantVibe: String,
    val totalTracksAnalyzed: Int,
    val generatedAt: Long = System.currentTimeMillis(),
)
