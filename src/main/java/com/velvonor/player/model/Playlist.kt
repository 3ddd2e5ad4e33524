package com.velvonor.player.model

/**
 * A named, ordered list of library tracks; subtitle is the short line shown under the name.
 */
data class Playlist(
    val id: String,
    val name: String,
    val subtitle: String,
    val tracks: List<Track>,
    val artworkSeed: Int,
)
