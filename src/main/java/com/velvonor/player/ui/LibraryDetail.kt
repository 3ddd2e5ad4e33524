/*
 * Closed set of library detail targets: the favorites singleton, or a playlist, album or artist
 * keyed by a string.
 */
package com.velvonor.player.ui

internal sealed interface LibraryDetail {
    data object Favorites : LibraryDetail

    data class PlaylistDetail(
        val playlistId: String,
    ) : LibraryDetail

    data class AlbumDetail(
        val album: String,
    ) : LibraryDetail

    data class ArtistDetail(
        val artist: String,
    ) : LibraryDetail
}
