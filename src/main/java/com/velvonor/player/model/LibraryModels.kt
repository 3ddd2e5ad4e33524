/*
 * Pure helpers over Track lists: filterAndSortTracks applies a text query, then a filter option,
 * then a sort option, using durationTextToSeconds for duration order. The queue builders match
 * tracks by id and never modify the list passed in.
 */
package com.velvonor.player.model

fun durationTextToSeconds(text: String): Int {
    val parts = text.trim()
        .split(':')
        .map { item -> item.toIntOrNull() ?: return 0 }
    return when (parts.size) {
        1 -> parts[0]
        2 -> parts[0] * 60 + parts[1]
        // "1:02:03" gives 3600 + 120 + 3 = 3723; four or more parts give 0, and a negative total
        // is clamped to 0.
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        else -> 0
    }.coerceAtLeast(0)
}

fun filterAndSortTracks(
    tracks: List<Track>,
    sortOption: TrackSortOption = TrackSortOption.Default,
    filterOption: TrackFilterOption = TrackFilterOption.All,
    filterQuery: String = "",
): List<Track> {
    var result = tracks
    if (filterQuery.isNotBlank()) {
        // Both query and fields are lowercased, so matching is a case-insensitive substring test
        // on title, artist or album.
        val q = filterQuery.trim().lowercase()
        result = result.filter { t ->
            t.title.lowercase().contains(q) ||
                t.artist.lowercase().contains(q) ||
                t.album.lowercase().contains(q)
        }
    }
    result = when (filterOption) {
        TrackFilterOption.All -> result
        TrackFilterOption.Lossless -> result.filter { t ->
            t.mimeType.contains("flac", ignoreCase = true) ||
                t.title.endsWith(".flac", ignoreCase = true)
        }
        TrackFilterOption.HighQuality -> result.filter { t ->
            !t.mimeType.contains("flac", ignoreCase = true) &&
                !t.title.endsWith(".flac", ignoreCase = true)
        }
        TrackFilterOption.MissingCover -> result.filter { it.isMissingCover() }
        TrackFilterOption.MissingLyrics -> result
        TrackFilterOption.MissingMetadata -> result.filter { t ->
            t.isMissingArtist() || t.isMissingAlbum()
        }
    }
    // Blank artist/album names sort after all named ones.
    return when (sortOption) {
        TrackSortOption.Default -> result
        TrackSortOption.Title -> result.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        TrackSortOption.Artist -> result.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.artist.ifBlank { "zzz" } })
        TrackSortOption.Album -> result.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.album.ifBlank { "zzz" } })
        // Unparseable durations count as 0, so they sort first here and last when descending;
        // equal keys keep filter order.
        TrackSortOption.DurationAsc -> result.sortedBy { durationTextToSeconds(it.durationText) }
        TrackSortOption.DurationDesc -> result.sortedByDescending { durationTextToSeconds(it.durationText) }
    }
}

fun buildPlayNextQueue(
    currentQueue: List<Track>,
    currentTrack: Track?,
    nextTrack: Track,
): List<Track> {
    if (nextTrack.sourceUri == null) return currentQueue
    // Adding the playing track again would move it, so the queue is returned unchanged.
    if (currentTrack?.id == nextTrack.id) return currentQueue
    val withoutNext = currentQueue.filterNot { it.id == nextTrack.id }.toMutableList()
    val currentIdx =
        if (currentTrack != null) withoutNext.indexOfFirst { it.id == currentTrack.id } else -1
    // Trace: queue [A,B,C,D], current A, next D gives [A,B,C], A at 0, so D goes in at 1:
    // [A,D,B,C]; with no current track it goes first.
    val insertAt = if (currentIdx >= 0) currentIdx + 1 else 0
    withoutNext.add(insertAt.coerceIn(0, withoutNext.size), nextTrack)
    return withoutNext
}

fun buildRemoveFromQueue(currentQueue: List<Track>, trackToRemove: Track): List<Track> =
    currentQueue.filterNot { it.id == trackToRemove.id }

fun buildReorderedQueue(currentQueue: List<Track>, fromIndex: Int, toIndex: Int): List<Track> {
    // toIndex counts positions after removal: [A,B,C] from 0 to 2 gives [B,C,A].
    if (fromIndex !in currentQueue.indices || toIndex !in currentQueue.indices) return currentQueue
    return currentQueue.toMutableList().also { list ->
        list.add(toIndex, list.removeAt(fromIndex))
    }
}
