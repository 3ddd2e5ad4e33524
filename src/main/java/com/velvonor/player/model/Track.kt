package com.velvonor.player.model

/**
 * One song in the library. sourceUri is the playable file (null when the audio is not on this
 * machine) and artworkPath the cached cover; artworkSeed picks the generated placeholder colours.
 */
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationText: String,
    val artworkSeed: Int,
    val isFavorite: Boolean = false,
    val sourceUri: String? = null,
    val artworkPath: String? = null,
    val mimeType: String = "audio/mpeg",
) {
    /**
     * A blank path counts as missing, the same as null.
     */
    fun isMissingCover(): Boolean = artworkPath.isNullOrBlank()

    /**
     * The placeholder artist name counts as missing, just like a blank one.
     */
    fun isMissingArtist(): Boolean = artist.isBlank() || artist == "未知歌手"

    /**
     * Blank and both placeholder album names count as missing.
     */
    fun isMissingAlbum(): Boolean = album.isBlank() || album == "本地音乐" || album == "未知专辑"
}
