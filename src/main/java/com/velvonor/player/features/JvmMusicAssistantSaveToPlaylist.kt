package com.velvonor.player.features

import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import java.util.UUID

suspend fun JvmMusicAssistant.saveToPlaylist(trackIds: List<String>, newName: String?, playlistId: String?): String {
    require(trackIds.size in 1..300) { "一次可保存 1–300 首歌曲" }
    // Duplicate ids count once, and any unknown id fails before a new playlist is created.
    val selected: List<Track> = trackIds.distinct().map { requested ->
        library.tracks().firstOrNull { it.id == requested } ?: error("歌曲已不在曲库中")
    }
    // A non-null newName always creates a new playlist, and playlistId is ignored.
    val targetId = if (newName == null) playlistId ?: error("请选择目标歌单")
    else {
        val cleanName = newName.trim().take(80).also { require(it.isNotBlank()) { "请输入歌单名称" } }
        val id = "playlist-${UUID.randomUUID()}"
        library.savePlaylists(library.playlists() + Playlist(id, cleanName, "0 首", emptyList(), id.hashCode()))
        id
    }
    require(targetId != "resonance-daily-recommendations") { "请保存到自建歌单" }
    addToPlaylist(targetId, selected)
    return "已将 ${selected.size} 首加入歌单，更新推荐时保留"
}
