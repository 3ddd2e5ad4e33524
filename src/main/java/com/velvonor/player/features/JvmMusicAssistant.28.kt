package com.velvonor.player.features

import androidx.compose.runtime.internal.StabilityInferred
import com.velvonor.player.media.MusicVideoSource
import com.velvonor.player.model.AudioDeletionRequest
import com.velvonor.player.model.ImportProgress
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.SourceSong
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.MusicAssistantServices
import com.velvonor.player.sources.MusicSourceRegistry
import com.velvonor.player.tutorial.AssistantHelp
import com.velvonor.player.tutorial.TutorialCatalog
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

@StabilityInferred(parameters = 0)
class JvmMusicAssistant(
    private val players: PlaybackPlatformServices,
) : MusicAssistantServices {
    private val store = MusicJsonStore(appStorageDirectory(), "music")
    private val bili = MusicVideoSource(store, MusicAssistantSettings.BILIBILI_COOKIE_FILE)
    private var sources = MusicSourceRegistry(dagger.Lazy(store::snapshot))
    private val managedStorage = ManagedMusicStorage(store, players.storage)
    private val mutableState = MutableStateFlow(store.snapshot())
    private val library = MusicLibraryAccess(players, store, bili, mutableState)
    private val sourceSearchResults = linkedMapOf<String, SourceSong>()

    // Runs the named AI music tool with its JSON arguments and returns the JSON or text result.
    suspend fun execute(name: String, args: JSONObject, canDelete: Boolean): String {
        // Progress is reported before any tool runs, including ones that later fail.
        status(ImportProgress("AI 正在管理音乐", name))
        // One snapshot of the library is taken per call; all track_ids are resolved against it.
        val snapshot = library.tracks()
        val byId = snapshot.associateBy { track -> track.id }
        fun selected(): List<Track> {
            val ids = args.optJSONArray("track_ids") ?: JSONArray()
            // Unknown IDs are silently dropped, so an empty or mismatched track_ids array yields
            // an empty list rather than an error.
            return (0 until ids.length()).mapNotNull { index -> byId[ids.optString(index)] }
        }
        return when (name) {
            "start_tutorial" -> {
                val chapter = TutorialCatalog.chapter(args.optString("chapter_id"))
                    ?: error("教程章节不存在")
                queueAction("suggest_tutorial", chapter.id, "跟着学习 · ${chapter.title}")
            }
            "inspect_storage" -> {
                val report = managedStorage.report()
                JSONObject()
                    .put("managed_bytes", report.managedBytes)
                    .put("temporary_bytes", report.temporaryBytes)
                    .put("saved_bytes", report.savedBytes)
                    .put("free_bytes", report.freeBytes)
                    .put("note", "仅统计已登记的应用下载；释放文件请打开 Storage 页面操作").toString()
            }
            "search_sources" -> {
                val query = args.getString("query")
                val songs = sources.search(query)
                // Every search result is remembered, not just the page returned, so
                // download_source can later accept any ID the search produced.
                songs.forEach { song -> sourceSearchResults["${song.sourceId}:${song.id}"] = song }
                // Drop the oldest cached results once more than 2,048 are held; a linkedMapOf
                // keeps insertion order, so keys.first() is the oldest entry. A re-inserted key
                // keeps its original position.
                while (sourceSearchResults.size > 2_048) sourceSearchResults.remove(sourceSearchResults.keys.first())
                val offset = args.optInt("offset", 0).coerceAtLeast(0)
                val limit = args.optInt("limit", 12).coerceIn(1, 20)
                // Paging is applied after the full result list is cached, so offset and limit
                // change only what is returned, never what is remembered.
                JSONArray(songs.drop(offset).take(limit).map { song ->
                    JSONObject()
                        .put("source_id", song.sourceId).put("id", song.id).put("title", song.title)
                        .put("artist", song.artist).put("album", song.album)
                        .put("version", song.version).put("duration", song.durationSeconds)
                }).toString()
            }
            "download_source" -> {
                val key = "${args.getString("source_id")}:${args.getString("id")}"
                // Only songs returned by an earlier search_sources call in this instance can be
                // downloaded; IDs that never came back from a search are rejected.
                val song = sourceSearchResults[key] ?: error("请先搜索并核对真实的歌源歌曲 ID")
                val remote = publicTrack(importSourceInternal(song, args.optString("playlist_id").takeIf(String::isNotBlank)))
                remote.toString()
            }
            "find_and_download" -> {
                // Title, artist and album are each capped at 180 characters before the lookup.
                val request = SongRequest(args.getString("title").take(180), args.getString("artist").take(180), args.optString("album").take(180))
                val imported = obtain(request)
                addToPlaylist(args.optString("playlist_id").takeIf(String::isNotBlank), listOf(imported))
                publicTrack(imported).toString()
            }
            "import_bilibili" -> {
                val cover = args.optString("cover")
                // A blank cover is allowed; any other cover must be an HTTPS link.
                require(cover.isBlank() || cover.startsWith("https://")) { "AI 导入工具只接受 HTTPS 封面链接" }
                val remote = publicTrack(download(VideoImportRequest(
                    args.getString("url"), args.getString("title"),
                    args.getString("artist"), args.optString("album", "单曲"),
                    cover, args.optString("playlist_id").takeIf(String::isNotBlank),
                )))
                remote.toString()
            }
            "update_metadata" -> {
                // update_metadata needs exactly one resolved track; single() throws on zero or
                // several.
                val track = selected().single()
                val coverUrl = args.optString("cover_url")
                val artwork = if (coverUrl.isBlank()) track.artworkPath else {
                    require(coverUrl.startsWith("https://")) { "AI 封面工具只接受公开的 B 站 HTTPS 图片" }
                    val out = store.directory.resolve("artwork").resolve("${UUID.randomUUID()}.cover")
                    // A fresh random file name is used for each fetched cover, so a new cover
                    // never overwrites an earlier one.
                    bili.cover(coverUrl, out)?.toString() ?: error("未能获取有效封面")
                }
                library.update(track.copy(
                    title = args.optString("title", track.title).trim().take(180).ifBlank { track.title },
                    artist = args.optString("artist", track.artist).trim().take(180).ifBlank { track.artist },
                    album = args.optString("album", track.album).trim().take(180).ifBlank { track.album },
                    artworkPath = artwork,
                ))
                "已更新曲库中的歌曲信息"
            }
            "match_album_cover" -> selected().forEach { coverStep(it, true) }.let { "已匹配真实专辑封面" }
            "seek_playback" -> {
                val seconds = args.getDouble("seconds")
                // Rejects NaN, infinities, negatives and anything past 24 hours (86,400 seconds).
                require(seconds.isFinite() && seconds in 0.0..86_400.0) { "播放位置无效" }
                queueAction("seek", seconds.toString(), "调整播放位置")
            }
            "read_help" -> {
                val entries = AssistantHelp.search(args.optString("query"))
                JSONArray(entries.map { entry ->
                    JSONObject().put("title", entry.title).put("body", entry.body.take(3_000))
                        .put("page", entry.page.name).put("chapter_id", entry.chapterId)
                }).toString()
            }
            "track_sources" -> JSONArray(selected().map { track ->
                JSONObject().put("id", track.id).put("title", track.title)
                    .put("origin", state.value.origins[track.id]?.let(MediaOriginCodec::encode))
            }).toString()
            "next_track" -> queueAction("next", "", "下一首")
            "previous_track" -> queueAction("previous", "", "上一首")
            "set_playing" -> queueAction(if (args.getBoolean("playing")) "resume" else "pause", "", "更新播放状态")
            "create_playlist" -> {
                val playlistName = args.getString("name").trim().take(80)
                require(playlistName.isNotBlank())
                val id = "playlist-ai-${UUID.randomUUID()}"
                // The playlist ID hash is passed as the Playlist's last argument, so the same ID
                // always gives the same value.
                library.savePlaylists(library.playlists() + Playlist(id, playlistName, "AI 创建", emptyList(), id.hashCode()))
                JSONObject().put("id", id).put("name", playlistName).toString()
            }
            "add_to_playlist" -> { addToPlaylist(args.getString("playlist_id"), selected()) ; "已加入歌单" }
            "play_tracks" -> queueAction("play", selected().joinToString(",") { it.id }, "播放所选歌曲")
            "favorite_tracks" -> selected().forEach { track ->
                library.favorite(track, args.optBoolean("favorite", true))
                // Only favoriting retains the track; un-favoriting does not release it here.
                if (args.optBoolean("favorite", true)) retain(track.id)
            }.let { "已更新收藏" }
            "list_playlists" -> {
                val playlists = library.playlists()
                val requestedId = args.optString("playlist_id")
                val filtered = playlists.filter { requestedId.isBlank() || it.id == requestedId }
                // When one playlist is requested, offset pages through its tracks (up to 30)
                // instead of the playlist list, which is why the list offset is forced to 0.
                val offset = if (requestedId.isBlank()) args.optInt("offset", 0).coerceAtLeast(0) else 0
                JSONArray(filtered.drop(offset).take(20).map { playlist ->
                    JSONObject().put("id", playlist.id).put("name", playlist.name).put("count", playlist.tracks.size)
                        .also { result -> if (args.optString("playlist_id") == playlist.id) result.put("tracks", JSONArray(playlist.tracks.drop(args.optInt("offset", 0).coerceAtLeast(0)).take(30).map { track -> publicTrack(track) })) }
                }).toString()
            }
            "rename_playlist", "remove_from_playlist", "delete_playlist" -> {
                val playlistId = args.getString("playlist_id")
                // The daily recommendations playlist is maintained elsewhere and cannot be
                // renamed, edited or deleted here.
                check(playlistId != "resonance-daily-recommendations") { "每日推荐歌单由推荐任务维护，请管理自建歌单" }
                val current = library.playlists()
                // The playlist must exist, so an unknown ID fails instead of saving an unchanged
                // list.
                require(current.any { it.id == playlistId }) { "歌单不存在" }
                val updated = when (name) {
                    "delete_playlist" -> current.filterNot { it.id == playlistId }
                    "rename_playlist" -> {
                        val newName = args.getString("name").trim().take(80)
                        require(newName.isNotBlank())
                        current.map { if (it.id == playlistId) it.copy(name = newName) else it }
                    }
                    else -> {
                        val ids = selected().map(Track::id).toSet()
                        // Only the playlist's entries are removed; the audio files themselves stay
                        // in the library.
                        current.map { if (it.id == playlistId) it.copy(tracks = it.tracks.filterNot { track -> track.id in ids }) else it }
                    }
                }
                library.savePlaylists(updated)
                "已更新歌单，音频保留"
            }
            "search_library" -> {
                val query = normalize(args.optString("query"))
                val offset = args.optInt("offset", 0).coerceAtLeast(0)
                val limit = args.optInt("limit", 20).coerceIn(1, 30)
                // Title, artist and album are joined with no separator before matching, so a query
                // can span two fields. A blank query matches every track.
                val results = snapshot.filter { normalize("${it.title}${it.artist}${it.album}").contains(query) }
                JSONArray(results.drop(offset).take(limit).map { track -> publicTrack(track) }).toString()
            }
            "search_bilibili" -> {
                val request = SongRequest(args.getString("title"), args.getString("artist"))
                JSONArray(bili.search(request).map { video ->
                    JSONObject().put("url", "https://www.bilibili.com/video/${video.bvid}").put("title", video.title)
                        .put("uploader", video.uploader).put("cover_url", video.coverUrl)
                }).toString()
            }
            "open_page" -> {
                // The page must match a LibraryDestination name exactly, including case.
                val destination = LibraryDestination.entries.firstOrNull { it.name == args.optString("page") } ?: error("页面不存在")
                queueAction("navigate", destination.name, "打开 ${destination.name}")
            }
            "delete_tracks" -> {
                // Deletion is refused outright unless the caller has granted it for this turn.
                if (!canDelete) error("本轮不是明确的音频删除指令；询问、说明、否定和只删歌单不会授权删除")
                // Selections build up across calls: tracks already pending are merged with the new
                // ones and de-duplicated by ID before the 300-track limit is checked.
                val previous = state.value.pendingAudioDeletion?.tracks ?: emptyList()
                val tracks = (previous + selected()).distinctBy(Track::id)
                require(tracks.size in 1..300) { "一次最多确认300首音频" }
                val pending = AudioDeletionRequest(UUID.randomUUID().toString(), tracks, state.value.currentSessionId, System.currentTimeMillis())
                // This only records a pending request for the user to confirm; no audio is removed
                // here.
                mutableState.value = mutableState.value.copy(pendingAudioDeletion = pending)
                JSONObject().put("status", "awaiting_user_confirmation").put("count", tracks.size)
                    .put("message", "尚未删除；请用户在本机对话框确认这些具体音频").toString()
            }
            else -> error("不支持的音乐工具：$name")
        }
    }


}
