package com.velvonor.player

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.catalogTrackTitle

/**
 * The queue that plays: the user's custom queue when there is one, else the whole library.
 */
internal fun resolvePlaybackQueue(customQueue: List<Track>?, libraryQueue: List<Track>): List<Track> =
    customQueue ?: libraryQueue

/**
 * The queue to play track in: the given queue when it holds the track, else the track put in front
 * of it, so next and previous always start from the playing track.
 */
internal fun resolveTrackPlaybackQueue(track: Track, queue: List<Track>): List<Track> =
    if (queue.any { it.id == track.id }) queue else listOf(track) + queue

/**
 * Points playlist entries at the library's current tracks: by id first, then by cleaned title and
 * artist, so a track imported again under a new id stays in its playlists. Entries with no match
 * are kept as they are.
 */
internal fun rematchCatalogTracks(playlists: List<Playlist>, tracks: List<Track>): List<Playlist> {
    // A later track with the same id replaces an earlier one in this map.
    val byId = tracks.associateBy { it.id }
    // When two tracks share a cleaned title and artist, the later one wins.
    val byCatalog = tracks.associateBy { catalogKey(it) }
    // Entries that rematch to the same track collapse into one, keeping the first position it
    // held.
    return playlists.map { playlist ->
        playlist.copy(tracks = playlist.tracks.map { byId[it.id] ?: byCatalog[catalogKey(it)] ?: it }.distinctBy { it.id })
    }
}

/**
 * The artist is trimmed and both parts lowercased, so case and surrounding spaces do not split a
 * match.
 */
private fun catalogKey(track: Track) =
    catalogTrackTitle(track.title, track.artist).lowercase() + "|" + track.artist.trim().lowercase()
