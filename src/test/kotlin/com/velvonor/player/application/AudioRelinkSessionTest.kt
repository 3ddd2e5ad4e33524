/*
 * Tests AudioRelinkSession against an in-memory LibraryServices whose availability check looks at
 * real files in a temporary folder. The first test moves a file, finds its track missing, matches
 * it by file name, applies the plan and checks the new source path. The second feeds a stale match
 * and an unreadable one and expects both to be reported with nothing saved. Library members these
 * paths do not reach throw if called.
 */
package com.velvonor.player.application

import com.velvonor.player.model.AudioRelinkCandidate
import com.velvonor.player.model.AudioRelinkMatch
import com.velvonor.player.model.BatchEnrichOptions
import com.velvonor.player.model.BatchEnrichProgress
import com.velvonor.player.model.BatchEnrichReport
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.ImportReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SyncReport
import com.velvonor.player.model.Track
import com.velvonor.player.model.matchAudioRelinks
import com.velvonor.player.model.prepareAudioRelinkUpdates
import com.velvonor.player.platform.LibraryServices
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class AudioRelinkSessionTest {
    /** A library kept in memory whose files are real; the batch save works as the desktop one. */
    private class Library(var tracks: List<Track>) : LibraryServices {
        /**
         * This returns the current list, which updateTracks replaces on every save.
         */
        override suspend fun loadLibrary() = tracks
        /**
         * A track counts as available only when sourceUri is set and names a regular file. A null
         * URI gives false.
         */
        override suspend fun audioFileAvailable(track: Track) = track.sourceUri?.let { Files.isRegularFile(Path.of(it)) } == true
        /**
         * prepareAudioRelinkUpdates splits the matches into replacement tracks and error messages
         * against the current tracks, and only the replacements are saved. runBlocking lets the
         * suspend availability check run inside the plain lambda.
         */
        override suspend fun saveReplacementAudioBatch(matches: List<AudioRelinkMatch>): Pair<Int, List<String>> {
            val (replacements, errors) = prepareAudioRelinkUpdates(matches, tracks, available = { runBlocking { audioFileAvailable(it) } })
            updateTracks(replacements)
            return replacements.size to errors
        }
        override suspend fun updateTracks(tracks: List<Track>) {
            // Tracks are replaced by id. Library tracks absent from the batch keep their old
            // value, and batch ids not in the library are ignored.
            val byId = tracks.associateBy { it.id }
            this.tracks = this.tracks.map { byId[it.id] ?: it }
        }
        override suspend fun loadPlaylists(): List<Playlist> = emptyList()
        override suspend fun savePlaylists(playlists: List<Playlist>) = Unit
        override suspend fun loadLastSelectedPlaylistId(): String? = null
        override suspend fun saveLastSelectedPlaylistId(playlistId: String?) = Unit
        override val libraryLocation = ""
        /**
         * Each member from here down throws IllegalStateException if a test ever reaches it.
         */
        override suspend fun exportSyncPackage(playlistId: String?): SyncReport = error("unused")
        override suspend fun importSyncPackage(): SyncReport = error("unused")
        override suspend fun importMusic(convertToMp3: Boolean): ImportReport = error("unused")
        override suspend fun deleteLocalTrack(track: Track): DeleteTrackReport = error("unused")
        override suspend fun batchDeleteTracks(tracks: List<Track>): DeleteTrackReport = error("unused")
        override suspend fun batchEnrichTracks(options: BatchEnrichOptions, tracks: List<Track>, onProgress: (BatchEnrichProgress) -> Unit): BatchEnrichReport = error("unused")
    }

    private val root = createTempDirectory("relink-test")

    /**
     * This creates parent folders and writes the relative path as the file's content, so each file
     * exists and is non-empty.
     */
    private fun file(path: String) = root.resolve(path).also { Files.createDirectories(it.parent); it.writeText(path) }

    /**
     * The title is the id after a fixed prefix, and the expected error messages begin with it.
     */
    private fun track(id: String, path: Path) = Track(id, "歌 $id", "歌手", "专辑", "3:00", 1, sourceUri = path.toString())

    @Test
    fun aMovedFileIsFoundAgainByNameAndRelinked() = runBlocking {
        val moved = file("old/Song.mp3")
        val library = Library(listOf(track("moved", moved), track("fine", file("old/other.mp3"))))
        // The new name differs from Song.mp3 only in case, and the move leaves the old path
        // missing.
        val target = Files.createDirectories(root.resolve("new")).resolve("song.MP3")
        Files.move(moved, target)

        val session = AudioRelinkSession(library)
        val missing = session.missing(library.tracks)
        assertEquals(listOf("moved"), missing.map { it.id })
        val plan = matchAudioRelinks(missing, listOf(AudioRelinkCandidate(target.toString(), "song.MP3", "song.MP3")))

        // The expected result is one track relinked with no errors.
        assertEquals(1 to emptyList(), session.apply(plan))
        assertEquals(target.toString(), library.tracks.first { it.id == "moved" }.sourceUri)
        assertEquals(emptyList(), session.missing(library.tracks))
    }

    @Test
    fun staleOrUnreadableMatchesAreReportedAndNothingIsSaved() = runBlocking {
        // gone.mp3 is never created, so the changed track is missing from the start.
        val gone = root.resolve("gone.mp3")
        val library = Library(listOf(track("changed", gone), track("unreadable", root.resolve("lost.mp3"))))
        val elsewhere = file("new/gone.mp3")
        // The first match carries a copy of changed pointing at before.mp3 while the library holds
        // gone.mp3, so it is stale. The second candidate, new/lost.mp3, is never created, so it
        // cannot be read.
        val plan = listOf(
            // Scanned while the track pointed somewhere else.
            AudioRelinkMatch(track("changed", root.resolve("before.mp3")), AudioRelinkCandidate(elsewhere.toString(), "gone.mp3", "gone.mp3")),
            AudioRelinkMatch(library.tracks[1], AudioRelinkCandidate(root.resolve("new/lost.mp3").toString(), "lost.mp3", "lost.mp3")),
        )

        val (count, errors) = AudioRelinkSession(library).apply(plan)
        assertEquals(0, count)
        assertEquals(listOf("歌 changed：音频来源已变化，请重新扫描", "歌 unreadable：新文件已不可读取"), errors)
        // The changed track keeps its old path, confirming nothing was written.
        assertEquals(gone.toString(), library.tracks[0].sourceUri)
    }
}
