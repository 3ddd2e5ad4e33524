/*
 * Imports music from the given paths, or through a general import when paths is null, then reloads
 * the library and rematches playlists against the reloaded tracks. Playlists are reloaded from
 * storage only when the report counts imported packages; otherwise the caller's current playlists
 * are reused.
 */
package com.velvonor.player.application

import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.LibraryServices
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.rematchCatalogTracks

class LibraryImportUseCase(
    private val library: LibraryServices,
    private val writes: PersistenceQueue,
) {
    data class Result(val report: ImportReport, val tracks: List<Track>?, val playlists: List<Playlist>?)

    suspend fun execute(
        convertToMp3: Boolean,
        paths: List<String>?,
        currentPlaylists: () -> List<Playlist>,
    ): Result {
        writes.run { }
        val report =
            if (paths != null) library.importMusicPaths(paths, convertToMp3) else library.importMusic(convertToMp3)
        /**
         * When the import added neither tracks nor playlists, nothing is reloaded and both lists
         * in the result are null.
         */
        if (report.tracks.isEmpty() && report.playlists.isEmpty()) {
            return Result(report, null, null)
        }
        val tracks = library.loadLibrary()
        val loadedPlaylists =
            if (report.importedPackageCount > 0) library.loadPlaylists()
            else currentPlaylists()
        return Result(report, tracks, rematchCatalogTracks(loadedPlaylists, tracks))
    }
}
