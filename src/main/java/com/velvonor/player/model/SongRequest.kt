/*
 * Holds a requested song's title and artist, with optional album and reason.
 */
package com.velvonor.player.model

data class SongRequest(
    val title: String,
    val artist: String,
    val album: String = "",
    val reason: String = ""
)
