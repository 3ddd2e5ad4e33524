/*
 * Pairs a playlist name with its list of song requests.
 */
package com.velvonor.player.ocr

import com.velvonor.player.model.SongRequest

data class RecognizedPlaylist(
    val name: String,
    val songs: List<SongRequest>,
)
