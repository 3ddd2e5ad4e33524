/*
 * Pairs a playlist name with its list of song requests, kept in list order.
 */
package com.velvonor.player.model

data class ScreenshotPlaylistDraft(
    val name: String,
    val tracks: List<SongRequest>,
)
