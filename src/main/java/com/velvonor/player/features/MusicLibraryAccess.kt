package com.velvonor.player.features

import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.audioFileAvailable
import java.nio.file.Path

/** The player's library as the music assistant reaches it: tracks, playlists and their audio files. */
interface MusicLibraryAccess {
    suspend fun tracks(): List<Track>
    suspend fun playlists(): List<Playlist>
    /**
     * Takes the whole list of playlists rather than a single changed playlist.
     */
    suspend fun savePlaylists(playlists: List<Playlist>)
    suspend fun update(track: Track)
    suspend fun favorite(track: Track, value: Boolean)
    suspend fun delete(track: Track): DeleteTrackReport
    /**
     * Null means no track is reported as playing.
     */
    fun playingTrackId(): String?
    fun hasListened(trackId: String): Boolean
    suspend fun automaticDownloadsAllowed(unmeteredOnly: Boolean): Boolean
    /**
     * By default this checks the track's audio file through audioFileAvailable; an implementation
     * may override it with its own check.
     */
    suspend fun audioAvailable(track: Track): Boolean = audioFileAvailable(track)
    /**
     * The cover is optional, and the returned Track is the one created by the import.
     */
    suspend fun importAudio(path: Path, request: VideoImportRequest, cover: Path?): Track
    /** Gives the imported audio the identity of an earlier track whose audio had gone missing. */
    suspend fun adoptRestoredAudio(previous: Track, imported: Track): Track
    suspend fun audioInfo(track: Track): AudioFileInfo
    suspend fun transcode(input: Path, output: Path, request: VideoImportRequest, cover: Path?)
    /** Writes 16 kHz mono PCM for speech recognition. */
    suspend fun prepareSpeechAudio(track: Track, output: Path)
    /** Writes at most 90 seconds of 16 kHz mono PCM for tempo analysis. */
    suspend fun prepareAnalysisAudio(track: Track, output: Path)
    /** Changes whenever the track's audio file changes. */
    suspend fun audioRevision(track: Track): String
}
