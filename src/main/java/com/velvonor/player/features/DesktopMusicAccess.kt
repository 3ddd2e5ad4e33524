/*
 * Implements the desktop music library on top of a DesktopLibraryStore, the local file system and
 * an external ffmpeg process. Track and playlist reads and writes go straight to the store.
 * Deletion and import also move or remove audio files in the managed music directory. Conversion
 * and PCM extraction run ffmpeg on the IO dispatcher and poll it, so cancellation or a timeout
 * stops it. Sources are accepted either as file: URIs or as plain paths.
 */
package com.velvonor.player.features

import com.velvonor.player.audio.FfmpegExecutable
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import com.velvonor.player.platform.AutomaticDownloadNetwork
import com.velvonor.player.platform.DesktopLibraryStore
import com.velvonor.player.platform.DesktopMusicScanner
import com.velvonor.player.playback.ListeningStatsStore

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.jaudiotagger.audio.AudioFileIO

/**
 * stopTrack receives a track id before that track's file is deleted, and activeTrack returns the
 * id that is currently playing, or null.
 */
internal class DesktopMusicAccess(
    private val store: DesktopLibraryStore,
    private val stopTrack: (String) -> Unit,
    private val activeTrack: () -> String?
) : MusicLibraryAccess {
    override suspend fun tracks(): List<Track> = store.load()
    override suspend fun automaticDownloadsAllowed(unmeteredOnly: Boolean): Boolean = AutomaticDownloadNetwork.allowed(unmeteredOnly)
    override suspend fun playlists(): List<Playlist> = store.loadPlaylists()
    override suspend fun savePlaylists(playlists: List<Playlist>) = store.savePlaylists(playlists)
    override suspend fun update(track: Track) = store.updateTracks(listOf(track))
    override suspend fun favorite(track: Track, value: Boolean) = store.setFavorite(track.id, value)
    override fun playingTrackId(): String? = activeTrack()
    /**
     * A new stats store is built on each call. A track counts as listened when its stats show
     * positive seconds or a positive play count, and missing stats give false.
     */
    override fun hasListened(trackId: String): Boolean = ListeningStatsStore(store.appDirectory)
        .getTrackStats(trackId)?.let { it.totalSeconds > 0 || it.playCount > 0 } == true

    /**
     * The store record is removed whatever happens to the file, and the report's first flag is
     * always true.
     */
    override suspend fun delete(track: Track): DeleteTrackReport {
        stopTrack(track.id)
        val source = track.sourceUri?.let { source ->
            (if (source.startsWith("file:")) Path.of(URI(source)) else Path.of(source))
        }
        // deleted is true whenever the file is gone afterwards, even if it was already absent.
        // Only a null sourceUri gives false, which selects the second message.
        val deleted = source?.let { Files.deleteIfExists(it); !Files.exists(it) } == true
        store.remove(track.id)
        return DeleteTrackReport(true, deleted, if (deleted) "音频已删除" else "音频不存在")
    }

    override suspend fun importAudio(
        path: Path,
        request: VideoImportRequest,
        cover: Path?
    ): Track {
        Files.createDirectories(store.managedMusicDirectory)
        val hash = Mp3Import.hash(path)
        // The original extension is kept, with mp3 used when the name has no dot: clip.m4a becomes
        // <hash>.m4a and clip becomes <hash>.mp3.
        val extension = path.fileName.toString().substringAfterLast('.', "mp3")
        val mp3 = store.managedMusicDirectory.resolve("$hash.$extension")
        // Because files are named by hash, an existing file with that name is reused: the incoming
        // file stays where it is, and the existing one is scanned.
        if (!Files.isRegularFile(mp3)) Files.move(path, mp3, StandardCopyOption.REPLACE_EXISTING)
        val scanner = DesktopMusicScanner(
            coverDirectory = store.artworkDirectory,
            managedImportDirectory = store.managedMusicDirectory
        )
        // The request's title, artist and album replace the scanned tags.
        val track = scanner.readAudioTrack(mp3).copy(
            title = request.title,
            artist = request.artist,
            album = request.album
        )
        store.merge(listOf(track))
        return track
    }

    override suspend fun adoptRestoredAudio(previous: Track, imported: Track): Track {
        // The restored track takes the imported file's data but keeps the old id and favorite
        // flag, so references to the old id still resolve.
        val restored = imported.copy(
            id = previous.id,
            isFavorite = previous.isFavorite
        )
        // 用恢复后的曲目替换旧记录和导入记录，并同步更新歌单中的引用。
        val tracks = store.load().filterNot { it.id == imported.id || it.id == previous.id } + restored
        store.save(tracks)
        val playlists = store.loadPlaylists().map { playlist ->
            playlist.copy(tracks = playlist.tracks.map { track ->
                if (track.id == previous.id) restored else track
            })
        }
        store.savePlaylists(playlists)
        return restored
    }

    override suspend fun audioInfo(track: Track): AudioFileInfo = withContext(Dispatchers.IO) {
        val source = track.sourceUri ?: return@withContext AudioFileInfo()
        runCatching {
            val path = if (source.startsWith("file:")) Path.of(URI(source)) else Path.of(source)
            val header = AudioFileIO.read(path.toFile()).audioHeader
            AudioFileInfo(
                bitrate = header.bitRateAsNumber * 1000,
                sampleRate = header.sampleRateAsNumber,
                channels = when {
                    header.channels.contains("stereo", true) || header.channels == "2" -> 2
                    header.channels.contains("mono", true) || header.channels == "1" -> 1
                    else -> 0
                }
            )
        }.getOrElse { AudioFileInfo() }
    }

    override suspend fun transcode(
        input: Path,
        output: Path,
        request: VideoImportRequest,
        cover: Path?
    ) {
        return withContext(Dispatchers.IO) {
            // ffmpeg's stderr is written to this temporary log, so a failure message can quote its
            // last 400 characters.
            val log = Files.createTempFile("resonance-video-", ".log")
            val process = ProcessBuilder(listOf(FfmpegExecutable.locate()) +
                Mp3Import.arguments(input, output, request, cover))
                .redirectError(log.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                // The conversion may take at most 600000 ms. A timeout or cancellation is noticed
                // within about 200 ms through ensureActive, and the finally block then kills
                // ffmpeg.
                withTimeout(600_000L) {
                    // 用短轮询接入协程取消。
                    while (!process.waitFor(200, TimeUnit.MILLISECONDS)) ensureActive()
                }
                check(process.exitValue() == 0) {
                    "音频转换失败：${Files.readString(log).takeLast(400)}"
                }
            } finally {
                // This also runs after success, when the process has already exited, and waits
                // briefly before the log is deleted.
                process.destroyForcibly()
                process.waitFor(3, TimeUnit.SECONDS)
                Files.deleteIfExists(log)
            }
        }
    }

    /**
     * Speech audio is capped at 1801 seconds and analysis audio at 90, through ffmpeg's -t option
     * in preparePcm.
     */
    override suspend fun prepareSpeechAudio(track: Track, output: Path) =
        preparePcm(track, output, 1800 + 1)

    override suspend fun prepareAnalysisAudio(track: Track, output: Path) = preparePcm(track, output, 90)

    override suspend fun audioRevision(track: Track): String = withContext(Dispatchers.IO) {
        val raw = track.sourceUri.orEmpty()
        // Files.size and getLastModifiedTime throw if the source is missing, so no revision is
        // returned for a file that cannot be read.
        val source = if (raw.startsWith("file:")) Path.of(java.net.URI(raw)) else Path.of(raw)
        // 源路径和本地文件指纹共同构成版本。
        "$raw:${Files.size(source)}:${Files.getLastModifiedTime(source).toMillis()}"
    }

    /**
     * Decodes the track's first audio stream to raw 16-bit little-endian mono PCM at 16 kHz, cut
     * to the given number of seconds, and overwrites output. Only file: URIs are converted to
     * paths; other sources go to ffmpeg as given.
     */
    private suspend fun preparePcm(track: Track, output: Path, seconds: Int) =
        withContext(Dispatchers.IO) {
            val source = track.sourceUri ?: error("音频文件不可用")
            val input = if (source.startsWith("file:")) Path.of(URI(source)).toString() else source
            val log = Files.createTempFile("resonance-speech-", ".log")
            val process = ProcessBuilder(
                FfmpegExecutable.locate(), "-nostdin", "-y", "-v", "error",
                "-i", input, "-map", "0:a:0", "-vn", "-threads", "1",
                "-ac", "1", "-ar", "16000", "-t", seconds.toString(),
                "-f", "s16le", output.toString()
            ).redirectError(log.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            try {
                // Extraction gets 180000 ms before it times out.
                withTimeout(180_000) {
                    // 用短轮询接入协程取消，取消时停止提取进程。
                    while (!process.waitFor(200, TimeUnit.MILLISECONDS)) ensureActive()
                }
                check(process.exitValue() == 0) { "准备语音音频失败" }
            } finally {
                process.destroyForcibly()
                process.waitFor(3, TimeUnit.SECONDS)
                Files.deleteIfExists(log)
            }
        }
}
