package com.velvonor.player.model

/** A request to import one song's audio from a video link, with the tags it should get. */
data class VideoImportRequest(
    val link: String,
    val title: String,
    val artist: String,
    val album: String,
    val cover: String = "",
    val playlistId: String? = null,
    val preserveAudio: Boolean = false,
)

/**
 * removedTrackIds stays empty unless the caller fills it; the platform layer sets it to the one
 * deleted track's id after a single delete.
 */
data class DeleteTrackReport(
    val success: Boolean,
    val fileDeleted: Boolean,
    val message: String,
    val removedTrackIds: List<String> = emptyList(),
)

enum class TrackSortOption {
    Default,
    Title,
    Artist,
    Album,
    DurationAsc,
    DurationDesc,
}

/** A proposed tag clean-up for one track; isApproved marks it for applying. */
data class CleanTagDraft(
    val originalTrackId: String,
    val originalTitle: String,
    val originalArtist: String,
    val originalAlbum: String,
    val cleanTitle: String,
    val cleanArtist: String,
    val cleanAlbum: String,
    val reason: String,
    val isApproved: Boolean = true,
)

/** Tracks that are versions of one song; one is proposed to keep, the others to clean. */
data class DuplicateGroup(
    val normalizedKey: String,
    val tracks: List<Track>,
    val preferredKeepTrackId: String,
    val tracksToClean: Set<String> = emptySet(),
)
