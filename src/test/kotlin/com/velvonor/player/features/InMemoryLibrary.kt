/*
 * Implements MusicLibraryAccess over two mutable lists, so tests can read back what the assistant
 * changed. Track updates replace by id, delete removes the track and reports success, and favorite
 * goes through update. Import, transcode and audio preparation throw, so a test that reaches them
 * fails; the remaining queries return fixed values.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import java.nio.file.Path

/** The library as the assistant sees it, kept in memory. */
internal class InMemoryLibrary(var tracks: List<Track> = emptyList(), var playlists: List<Playlist> = emptyList()) : MusicLibraryAccess {
    override suspend fun tracks() = tracks
    override suspend fun playlists() = playlists
    override suspend fun savePlaylists(playlists: List<Playlist>) { this.playlists = playlists }
    /**
     * Replaces every track with the same id; an id that is not in the list leaves the list
     * unchanged, and nothing is added.
     */
    override suspend fun update(track: Track) { tracks = tracks.map { if (it.id == track.id) track else it } }
    override suspend fun favorite(track: Track, value: Boolean) = update(track.copy(isFavorite = value))
    /**
     * Removes by equality of the whole track, so a copy with any field changed is not removed.
     */
    override suspend fun delete(track: Track) = DeleteTrackReport(true, false, "").also { tracks = tracks - track }
    override fun playingTrackId(): String? = null
    override fun hasListened(trackId: String) = false
    override suspend fun automaticDownloadsAllowed(unmeteredOnly: Boolean) = true
    override suspend fun importAudio(path: Path, request: VideoImportRequest, cover: Path?): Track = error("no import here")
    override suspend fun adoptRestoredAudio(previous: Track, imported: Track) = imported
    override suspend fun audioInfo(track: Track) = AudioFileInfo()
    override suspend fun transcode(input: Path, output: Path, request: VideoImportRequest, cover: Path?) = error("no transcode here")
    override suspend fun prepareSpeechAudio(track: Track, output: Path) = error("no speech here")
    override suspend fun prepareAnalysisAudio(track: Track, output: Path) = error("no analysis here")
    override suspend fun audioRevision(track: Track) = ""
}
