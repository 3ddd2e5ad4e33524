/*
 * Keeps a record, in the "ownedAudio" object of a JSON store, of each audio file the player holds
 * inside one managed directory, and measures, frees and budgets the space these files use.
 * register writes the records. report joins them with the library's tracks and playlists to find
 * each file's size, whether it is saved or playing, and, optionally, which files have matching
 * hashes. cleanup rebuilds that report before deleting each file, and checkBudget tests a new
 * download against it. Every stored or track path goes through path first.
 */
package com.velvonor.player.features

import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.ManagedAudioEntry
import com.velvonor.player.model.MusicCleanupReport
import com.velvonor.player.model.MusicStorageReport
import com.velvonor.player.model.Track
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal class ManagedMusicStorage(
    private val store: MusicJsonStore,
    private val directory: Path,
    private val library: MusicLibraryAccess,
) {
    /**
     * A track whose source does not resolve to a managed file is ignored. If a record already
     * exists, its permanent flag and createdAt are kept instead of the argument and the clock, and
     * evicted always goes back to false.
     */
    fun register(track: Track, permanent: Boolean = false) {
        val path = path(track.sourceUri) ?: return
        store.update { root ->
            val existing = root.optJSONObject("ownedAudio")?.optJSONObject(track.id)
            root.put("ownedAudio", (root.optJSONObject("ownedAudio") ?: JSONObject()).put(track.id, JSONObject().put("path", path.toString()).put("track", MusicFeatureCodec.track(track)).put("permanent", existing?.optBoolean("permanent") ?: permanent).put("createdAt", existing?.optLong("createdAt") ?: System.currentTimeMillis()).put("evicted", false)))
        }
    }

    suspend fun report(checkDuplicates: Boolean = false): MusicStorageReport {
        val playerTracks = library.tracks(); val byId = playerTracks.associateBy { it.id }
        // Register tracks referenced from "videoOrigins" that are not yet in "ownedAudio".
        store.read().optJSONObject("videoOrigins")?.let { legacy -> legacy.keys().forEach { key -> val id = legacy.optString(key); if (store.read().optJSONObject("ownedAudio")?.has(id) != true) byId[id]?.let { register(it) } } }
        // Tracks in the daily recommendations playlist do not count as saved. pathReferences
        // groups library tracks by resolved file, so that tracks sharing one file can share saved
        // and playing status.
        val playlists = library.playlists(); val playlistIds = playlists.filter { it.id != "resonance-daily-recommendations" }.flatMap { it.tracks }.map { it.id }.toSet(); val owned = store.read().optJSONObject("ownedAudio") ?: JSONObject(); val pathReferences = playerTracks.mapNotNull { track -> path(track.sourceUri)?.let { it to track } }.groupBy({ it.first }, { it.second })
        // The library's track is used first, then the stored snapshot; a record with neither, or
        // with an unresolvable path, is dropped. Size is 0 when the path is not a regular file.
        // For example, A is not a favorite but shares its file with favorite B, so A counts as
        // saved.
        val entries = owned.keys().asSequence().mapNotNull { id -> val record = owned.optJSONObject(id) ?: return@mapNotNull null; val track = byId[id] ?: runCatching { MusicFeatureCodec.track(record.getJSONObject("track")) }.getOrNull() ?: return@mapNotNull null; val path = path(record.optString("path")) ?: return@mapNotNull null; val sharedTracks = pathReferences[path].orEmpty(); val saved = record.optBoolean("permanent") || track.isFavorite || id in playlistIds || sharedTracks.any { it.isFavorite || it.id in playlistIds }; ManagedAudioEntry(track, if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) Files.size(path) else 0L, saved, sharedTracks.any { it.id == library.playingTrackId() } || id == library.playingTrackId()) }.toList()
        // Only non-empty files are hashed, and the hashes are computed while grouping;
        // ensureActive lets cancellation stop the work between files.
        val duplicateGroups = if (checkDuplicates) entries.filter { it.bytes > 0L }.groupBy { currentCoroutineContext().ensureActive(); Mp3Import.hash(path(owned.getJSONObject(it.track.id).getString("path"))!!) } else emptyMap()
        // Each entry lists the other ids in its hash group. For the group [a, b, c], entry a gets
        // [b, c], and a single-member group gives an empty list.
        val enriched = entries.map { entry -> val group = duplicateGroups.values.firstOrNull { it.size > 1 && it.any { candidate -> candidate.track.id == entry.track.id } }.orEmpty(); entry.copy(duplicates = group.map { it.track.id }.filter { it != entry.track.id }) }
        // Totals are computed over distinct stored paths, so two records pointing at one file
        // count its bytes once. Free space is 0 if the directory or its file store cannot be
        // reached.
        val distinctBytes = enriched.distinctBy { owned.optJSONObject(it.track.id)?.optString("path") }; val free = runCatching { Files.createDirectories(directory); Files.getFileStore(directory).usableSpace }.getOrDefault(0L)
        val total = distinctBytes.sumOf { it.bytes }; val temporaryBytes = distinctBytes.filterNot { it.saved }.sumOf { it.bytes }; val permanentBytes = distinctBytes.filter { it.saved }.sumOf { it.bytes }
        return MusicStorageReport(enriched, total, temporaryBytes, permanentBytes, free)
    }

    /**
     * Ids are de-duplicated and capped at 300. The report is rebuilt for every id, so each
     * decision sees the deletions made before it.
     */
    suspend fun cleanup(ids: List<String>, allowSaved: Boolean): MusicCleanupReport {
        val cleaned = mutableListOf<String>(); val skipped = mutableListOf<String>(); var bytes = 0L
        ids.distinct().take(300).forEach { id ->
            currentCoroutineContext().ensureActive(); val entry = report().entries.firstOrNull { it.track.id == id } ?: return@forEach
            if (entry.playing || (entry.saved && !allowSaved)) { skipped += "${entry.track.title}：已保存或正在播放，已保留"; return@forEach }
            val owned = store.read().optJSONObject("ownedAudio")?.optJSONObject(id) ?: return@forEach; val path = path(owned.optString("path")) ?: return@forEach
            // With the file gone only a stale record is left, and it is removed.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { store.update { root -> root.optJSONObject("ownedAudio")?.remove(id) }; return@forEach }
            // The file is kept while any other library track still resolves to it.
            if (library.tracks().any { it.id != id && path(it.sourceUri) == path }) { skipped += "${entry.track.title}：同一文件仍被其他歌曲引用"; return@forEach }
            // The evicted copy has no source URI, which is what library and playlist references
            // switch to.
            val oldTrack = entry.track; val evicted = oldTrack.copy(sourceUri = null)
            // References move to the offline copy first and are restored if the file cannot be removed.
            try {
                updateReferences(id, evicted)
                // Bytes are counted only when a file was actually deleted. If deleteIfExists finds
                // nothing, the old track is put back in every reference.
                if (Files.deleteIfExists(path)) { bytes += entry.bytes; cleaned += id; store.update { root -> root.optJSONObject("ownedAudio")?.optJSONObject(id)?.put("evicted", true)?.put("track", MusicFeatureCodec.track(evicted)) } }
                else updateReferences(id, oldTrack)
            } catch (_: Exception) { if (Files.exists(path)) runCatching { updateReferences(id, oldTrack) }; skipped += "${oldTrack.title}：未能释放本地文件" }
        }
        return MusicCleanupReport(cleaned.size, bytes, skipped)
    }

    suspend fun checkBudget(extra: Long, temporary: Boolean, limitMb: Int) {
        // A freeBytes of 0 is accepted without a check. Otherwise 32 MiB of headroom is required:
        // a 10 MiB download needs at least 42 MiB free.
        val report = report(); require(report.freeBytes == 0L || report.freeBytes >= extra + 32 * 1024 * 1024) { "可用空间不足，已保留现有歌曲" }
        // The limit is clamped to 64–8192 MiB, so a limitMb of 20 acts as 64 MiB.
        if (temporary) require(report.temporaryBytes + extra <= limitMb.coerceIn(64, 8192) * 1024L * 1024) { "临时下载已达到空间上限，请到“下载与空间”清理或调整上限" }
    }

    // Local sources only; anything outside the managed directory, the directory itself or a symbolic link yields null.
    internal fun path(source: String?): Path? = runCatching {
        if (source.isNullOrBlank() || source.startsWith("content:") || source.startsWith("http")) return null
        // file: URIs are converted through URI, and any other text is read as a plain path; both
        // are made absolute and normalized before the containment test.
        val path = if (source.startsWith("file:")) Paths.get(URI(source)) else Paths.get(source); val root = directory.toAbsolutePath().normalize(); val resolved = path.toAbsolutePath().normalize()
        if (!resolved.startsWith(root) || resolved == root || Files.isSymbolicLink(resolved)) return null
        // Comparing real paths catches links in the parent directories. A failed check throws, and
        // runCatching turns that into null.
        if (Files.exists(resolved)) check(resolved.toRealPath().startsWith(root.toRealPath()))
        else if (Files.exists(resolved.parent)) check(resolved.parent.toRealPath().startsWith(root.toRealPath()))
        resolved
    }.getOrNull()

    private suspend fun updateReferences(id: String, track: Track) {
        // The library entry is updated first, then the track is replaced in every playlist that
        // contains the id, and all playlists are saved.
        library.update(track); library.savePlaylists(library.playlists().map { playlist -> playlist.copy(tracks = playlist.tracks.map { if (it.id == id) track else it }) })
    }
}
