package com.velvonor.player.platform

import com.velvonor.player.features.MusicFeatureCodec
import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONArray
import org.json.JSONObject

/**
 * The library and the playlists on disk, as JSON files in appDirectory. Each write keeps the
 * previous file as .bak, and a damaged file is read back from it.
 */
class DesktopLibraryStore(val appDirectory: Path) {
    /** Audio the program owns: downloads, conversions and synced packages. */
    val managedMusicDirectory: Path = appDirectory.resolve("music")
    val artworkDirectory: Path = appDirectory.resolve("artwork")
    /**
     * Both files hold one JSON object: {"tracks":[...]} and {"playlists":[...]}.
     */
    private val libraryFile = appDirectory.resolve("library.json")
    private val playlistsFile = appDirectory.resolve("playlists.json")

    /**
     * Every public method locks this store. Nested calls, such as merge calling load and save,
     * reenter the same monitor.
     */
    @Synchronized
    fun load(): List<Track> = MusicFeatureCodec.tracks(read(libraryFile).optJSONArray("tracks"))

    @Synchronized
    fun save(tracks: List<Track>) {
        // One entry per id; the first wins.
        val json = JSONObject().put("tracks", JSONArray(tracks.distinctBy { it.id }.map(MusicFeatureCodec::track)))
        MusicJsonStore.writeJson(libraryFile, json)
    }

    /**
     * Adds new tracks and replaces stored ones with the same id in place; a replaced track keeps
     * its favorite mark.
     */
    @Synchronized
    fun merge(tracks: List<Track>) {
        // For a repeated incoming id, the last copy replaces a stored track. Among new ids the
        // first copy is kept, since save drops later duplicates.
        val incoming = tracks.associateBy { it.id }
        val current = load()
        // Stored order is kept; only the favorite mark survives from the old entry.
        val kept = current.map { old -> incoming[old.id]?.copy(isFavorite = old.isFavorite) ?: old }
        val known = current.map { it.id }.toSet()
        // New tracks go after the existing ones, in the order given.
        save(kept + tracks.filter { it.id !in known })
    }

    /**
     * An unknown id rewrites the file unchanged.
     */
    @Synchronized
    fun remove(trackId: String) = save(load().filterNot { it.id == trackId })

    /** Only tracks already in the library are replaced; unknown ids are ignored. */
    @Synchronized
    fun updateTracks(tracks: List<Track>) {
        val updates = tracks.associateBy { it.id }
        save(load().map { updates[it.id] ?: it })
    }

    @Synchronized
    fun setFavorite(trackId: String, favorite: Boolean) =
        save(load().map { if (it.id == trackId) it.copy(isFavorite = favorite) else it })

    @Synchronized
    fun loadPlaylists(): List<Playlist> {
        // A missing file, or one with no playlists array, gives no playlists.
        val array = read(playlistsFile).optJSONArray("playlists") ?: return emptyList()
        // A playlist entry that cannot be read is dropped on its own, like a bad track entry.
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                // getString throws when id or name is missing, so such an entry is dropped;
                // subtitle and seed default to empty and 0.
                val item = array.getJSONObject(index)
                Playlist(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    subtitle = item.optString("subtitle"),
                    tracks = MusicFeatureCodec.tracks(item.optJSONArray("tracks")),
                    artworkSeed = item.optInt("seed"),
                )
            }.getOrNull()
        }
    }

    @Synchronized
    fun savePlaylists(playlists: List<Playlist>) {
        // Each playlist stores full track entries, not ids, so its copies can differ from the
        // library's.
        val array = JSONArray(playlists.map { playlist ->
            JSONObject().put("id", playlist.id).put("name", playlist.name).put("subtitle", playlist.subtitle)
                .put("seed", playlist.artworkSeed).put("tracks", JSONArray(playlist.tracks.map(MusicFeatureCodec::track)))
        })
        MusicJsonStore.writeJson(playlistsFile, JSONObject().put("playlists", array))
    }

    private fun read(file: Path): JSONObject {
        // The main file first, then the copy the last write kept.
        for (candidate in listOf(file, file.resolveSibling("${file.fileName}.bak"))) {
            // A file that fails to parse falls through to the next candidate, and the first that
            // parses is returned.
            if (Files.isRegularFile(candidate)) runCatching { return JSONObject(Files.readString(candidate)) }
        }
        // Nothing on disk is a first start; files that exist but do not parse are an error, so the
        // next save does not write over them.
        check(!Files.exists(file)) { "曲库数据损坏且没有可恢复备份：${file.fileName}" }
        // An empty object reads as no tracks and no playlists.
        return JSONObject()
    }

    /**
     * A resonance.home that is set but blank does not fall back to the variable; it goes straight
     * to the home-folder default.
     */
    companion object {
        /**
         * The program's data folder: the system property resonance.home, else the environment
         * variable RESONANCE_HOME, else .resonance in the user's home.
         */
        fun defaultDirectory(): Path =
            (System.getProperty("resonance.home") ?: System.getenv("RESONANCE_HOME"))?.takeIf(String::isNotBlank)?.let { Path.of(it) }
                ?: Path.of(System.getProperty("user.home"), ".resonance")
    }
}
