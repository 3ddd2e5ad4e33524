/*
 * Fills missing track artwork, first from any source track with the same id that has artwork,
 * otherwise from an album whose catalog-style candidates share one path. Tracks that already have
 * artwork are returned unchanged.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track

internal fun List<Track>.tracksWithPlaylistArtwork(
    playlists: List<Playlist>
): List<Track> {
    val sourceTracks = this + playlists.flatMap(Playlist::tracks)

    // associateBy keeps the last match, so playlist copies win over the receiver's own entry for a
    // repeated id.
    val artworkByTrackId = sourceTracks
        .filterNot { it.artworkPath.isNullOrBlank() }
        .associateBy(Track::id)

    val albumArtworkCandidates = sourceTracks.filter {
        val path = it.artworkPath.orEmpty()
        albumKey(it) != null &&
            (
                it.mimeType == "application/x-resonance-catalog" ||
                    path.replace('\\', '/').contains("/album-artwork/") ||
                    path.startsWith("https://y.gtimg.cn/music/")
                )
    }

    // An album only contributes artwork when all its candidates agree on a single path.
    val artworkByAlbum = albumArtworkCandidates
        .groupBy { albumKey(it).orEmpty() }
        .mapValues { (_, albumTracks) -> albumTracks.distinctBy(Track::artworkPath).singleOrNull() }

    return map { track ->
        val artworkSource = artworkByTrackId[track.id] ?: albumKey(track)?.let(artworkByAlbum::get)
        if (track.artworkPath.isNullOrBlank() && artworkSource != null) {
            track.copy(
                artworkSeed = artworkSource.artworkSeed,
                artworkPath = artworkSource.artworkPath
            )
        } else {
            track
        }
    }
}

private fun albumKey(track: Track): String? {
    // Missing or placeholder albums and blank artists get no key, so such tracks never borrow
    // album artwork.
    if (track.isMissingAlbum() || track.album in setOf("单曲", "B 站音乐", "本地音乐") || track.artist.isBlank()) return null
    return "${normalized(track.artist)}:${normalized(track.album)}"
}

/**
 * Example: "AC/DC" becomes "acdc", so case and punctuation variants group together.
 */
private fun normalized(value: String): String = value.lowercase().filter(Char::isLetterOrDigit)
