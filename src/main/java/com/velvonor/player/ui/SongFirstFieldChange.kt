/*
 * Text callback that puts a new title on one song in the playlist drafts through change.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState
import com.velvonor.player.model.ScreenshotPlaylistDraft
import com.velvonor.player.model.SongRequest

internal class SongFirstFieldChange(
    private val song: SongRequest,
    private val lists: MutableState<List<ScreenshotPlaylistDraft>>,
    private val listIndex: Int,
    private val songIndex: Int
) : (String) -> Unit {
    /**
     * Copies the song captured at construction; for example, a 200-character entry keeps only its
     * first 180 characters.
     */
    override fun invoke(text: String) = change(lists, listIndex, songIndex, song.copy(title = text.take(180)))
}
