/*
 * Builds a semantics block that sets a content description from the name, the song count and the
 * artist-or-album flag.
 */
package com.velvonor.player.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.velvonor.player.model.Track

private fun collectionSemanticsLabel(
    name: String,
    songs: List<Track>,
    artist: Boolean,
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "打开${if (artist) "歌手" else "专辑"} $name，${songs.size} 首歌曲"
}
