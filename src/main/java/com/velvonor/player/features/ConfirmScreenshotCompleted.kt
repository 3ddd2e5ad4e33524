/*
 * Obtains the requested song as a track, then adds it to the playlist with the given id.
 */
package com.velvonor.player.features

import com.velvonor.player.model.SongRequest

internal suspend fun confirmScreenshotCompleted(assistant: JvmMusicAssistant, id: String, song: SongRequest) {
        val track = assistant.obtain(song)
        assistant.addToPlaylist(id, listOf(track))
    }
