/*
 * Bundles the playlists from one screenshot import with its recognition text; selectedTracks
 * defaults to null, not an empty set.
 */
package com.velvonor.player.model

data class ScreenshotImportDraft(
    val id: String,
    val playlists: List<ScreenshotPlaylistDraft>,
    val recognition: String,
    val selectedTracks: Set<String>? = null,
)
