package com.velvonor.player.platform

import com.velvonor.player.features.MusicJsonStore
import com.velvonor.player.io.ImportControl
import com.velvonor.player.media.Mp3Import
import com.velvonor.player.model.Track
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/** Audio file extensions the desktop imports, lower case and without the dot. */
val DESKTOP_AUDIO_EXTENSIONS = listOf("mp3", "flac", "m4a", "aac", "ogg", "opus", "wav", "wma", "ape")

/**
 * Accepts every desktop audio extension plus .resonance playlist packages.
 */
fun desktopMusicImportFilter(): FileNameExtensionFilter {
    val extensionNames = (DESKTOP_AUDIO_EXTENSIONS + "resonance").toTypedArray()
    return FileNameExtensionFilter("音乐与 Resonance 歌单包 (*.resonance)", *extensionNames)
}

/**
 * Finds audio files and reads them into tracks. Embedded covers are written to coverDirectory;
 * managedImportDirectory is where the program keeps audio it owns, so a folder scan skips it.
 */
class DesktopMusicScanner(
    val coverDirectory: Path,
    val managedImportDirectory: Path,
) {
    init {
        // jaudiotagger logs every block of every file it reads at INFO; only warnings are kept.
        tagLog.level = Level.WARNING
    }

    /**
     * Files are taken as given when they have an audio extension; folders are walked to any depth.
     * The result is sorted by path and has no duplicates.
     */
    fun scan(paths: List<Path>, control: ImportControl? = null): List<Path> {
        val managed = managedImportDirectory.toAbsolutePath().normalize()
        return paths.flatMap { given ->
            val path = given.toAbsolutePath().normalize()
            if (!Files.isDirectory(path)) return@flatMap listOf(path).filter(::isAudio)
            Files.walk(path).use { stream ->
                stream.filter { control?.check(); Files.isRegularFile(it) && isAudio(it) && !it.startsWith(managed) }.toList()
            }
        }.distinct().sorted()
    }

    fun isAudio(path: Path): Boolean = path.extension.lowercase(Locale.ROOT) in DESKTOP_AUDIO_EXTENSIONS

    /**
     * The id comes from the file's absolute path, so importing the same file again finds the same
     * track. Files whose tags cannot be read still import, named after the file.
     */
    fun readAudioTrack(path: Path): Track {
        val file = path.toAbsolutePath().normalize()
        val id = "local-" + MusicJsonStore.hash(file.toString()).take(32)
        val base = Track(
            id = id,
            title = file.nameWithoutExtension,
            artist = "未知歌手",
            album = "本地音乐",
            durationText = "0:00",
            artworkSeed = id.hashCode(),
            sourceUri = file.toString(),
            mimeType = Mp3Import.mime(file.extension),
        )
        return runCatching {
            val audio = AudioFileIO.read(file.toFile())
            val seconds = audio.audioHeader.trackLength
            val tag = audio.tag
            // Blank tag fields keep the defaults above; RIFF INFO strings (WAV) end in NUL.
            fun field(key: FieldKey) = runCatching { tag?.getFirst(key) }.getOrNull()?.trimEnd('\u0000')?.trim()?.takeIf(String::isNotBlank)
            val artwork = runCatching { tag?.firstArtwork?.binaryData }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { bytes ->
                Files.createDirectories(coverDirectory)
                coverDirectory.resolve("$id.cover").also { Files.write(it, bytes) }
            }
            base.copy(
                title = field(FieldKey.TITLE) ?: base.title,
                artist = field(FieldKey.ARTIST) ?: base.artist,
                album = field(FieldKey.ALBUM) ?: base.album,
                durationText = "%d:%02d".format(seconds / 60, seconds % 60),
                artworkPath = artwork?.toString(),
            )
        }.getOrDefault(base)
    }

    private companion object {
        // Held here so the logger, and the level set on it, is not collected.
        val tagLog: Logger = Logger.getLogger("org.jaudiotagger")
    }
}
