/*
 * Saves the theme, the selected playlist id and the lyrics folder by handing each write to the
 * persistence queue under its own key instead of calling the services directly. Null ids and paths
 * are passed through unchanged.
 */
package com.velvonor.player.application

import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.ThemeMode
import com.velvonor.player.platform.LibraryServices
import com.velvonor.player.platform.PreferenceServices

class ApplicationPreferences(
    private val queue: PersistenceQueue,
    private val preferences: PreferenceServices,
    private val library: LibraryServices
) {
    fun theme(value: ThemeMode) {
        queue.submitLatest("app.theme") { preferences.saveThemeMode(value) }
    }

    fun selectedPlaylist(id: String?) {
        queue.submitLatest("library.selected") { library.saveLastSelectedPlaylistId(id) }
    }

    fun lyricsFolder(path: String?) {
        queue.submitLatest("lyrics.folder") { preferences.saveCustomLyricsFolder(path) }
    }
}
