package com.velvonor.player.features

import com.velvonor.player.model.Track
import com.velvonor.player.platform.MusicAssistantServices

class JvmMusicAssistant(private val library: MusicLibraryAccess) : MusicAssistantServices {

    suspend fun addToPlaylist(id: String?, tracks: List<Track>) {
        // A null id is a silent no-op.
        if (id == null) return
        // Fails with IllegalArgumentException before anything is saved.
        require(library.playlists().any { it.id == id }) { "目标歌单不存在，请先创建歌单" }
        library.savePlaylists(library.playlists().map { item ->
            if (item.id == id) {
                // Existing tracks come first and distinctBy keeps the first occurrence, so
                // re-adding a track keeps its original position and drops duplicates within the
                // new list too.
                val merged = (item.tracks + tracks).distinctBy { it.id }
                item.copy(tracks = merged, subtitle = "${merged.size} 首")
            } else item
        })
        // Tracks added to the daily recommendations playlist are not retained
        if (id == "resonance-daily-recommendations") return
        tracks.forEach { retain(it.id) }
    }
}
