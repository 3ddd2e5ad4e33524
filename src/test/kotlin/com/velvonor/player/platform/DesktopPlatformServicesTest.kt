/*
 * Runs DesktopPlatformServices against a temporary data directory and tagged audio files made by
 * ffmpeg. Each step goes through services(), which opens a fresh instance, so every assertion
 * reads what an earlier instance left on disk. The tests cover folder import and re-import,
 * loading and deleting tracks, keeping playlists and favourites, whole-library export, the Linux
 * unmetered-network check, and refusing a damaged library file.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.Playlist
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopPlatformServicesTest {
    private val root = createTempDirectory("resonance-platform-")
    /**
     * The data directory is created by hand only in the damaged-library test; the other tests
     * leave it to the services.
     */
    private val data = root.resolve("data")

    @AfterTest
    fun cleanUp() {
        root.toFile().deleteRecursively()
    }

    /** A two-second tone with tags, made by ffmpeg. */
    private fun tone(target: Path, title: String, artist: String) {
        Files.createDirectories(target.parent)
        val process = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
            "-metadata", "title=$title", "-metadata", "artist=$artist", "-metadata", "album=测试专辑", target.toString(),
        ).redirectErrorStream(true).start()
        // A failed encode throws, with ffmpeg's merged output as the message.
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    }

    /**
     * A new instance is built for each call and closed in finally, so consecutive calls act like
     * restarts.
     */
    private fun <T> services(block: suspend (DesktopPlatformServices) -> T): T {
        val services = DesktopPlatformServices(data)
        return try { runBlocking { block(services) } } finally { services.close() }
    }

    @Test
    fun importedFolderIsReadBackAfterARestartAndADeleteSticks() {
        val music = root.resolve("music")
        tone(music.resolve("a.mp3"), "晴天", "周杰伦")
        tone(music.resolve("sub/b.flac"), "Second", "Band")
        tone(music.resolve("sub/c.ogg"), "Third", "Band")
        tone(music.resolve("d.wav"), "Quiet Night", "Band")
        // The text file is not audio and is skipped, so the import finds four tracks.
        music.resolve("notes.txt").writeText("not audio")

        val report = services { it.importMusicPaths(listOf(music.toString())) }
        assertEquals(4, report.tracks.size)
        assertEquals(0, report.existingTrackCount)

        val tracks = services { it.loadLibrary() }
        assertEquals(setOf("晴天", "Second", "Third", "Quiet Night"), tracks.map { it.title }.toSet(), "no NUL from the WAV's RIFF INFO")
        val first = tracks.single { it.title == "晴天" }
        assertEquals("周杰伦", first.artist)
        assertEquals("测试专辑", first.album)
        // A two-second tone gives the duration text 0:02.
        assertEquals("0:02", first.durationText)

        // Importing the same folder again finds the same tracks rather than adding copies.
        val again = services { it.importMusicPaths(listOf(music.toUri().toString())) }
        assertEquals(4, again.existingTrackCount)
        assertEquals(4, services { it.loadLibrary() }.size)

        val deleted = services { it.deleteLocalTrack(first) }
        // The delete removes the file from disk as well as the library entry.
        assertTrue(deleted.success && deleted.fileDeleted)
        assertEquals(listOf(first.id), deleted.removedTrackIds)
        assertFalse(Files.exists(music.resolve("a.mp3")))
        assertEquals(setOf("Second", "Third", "Quiet Night"), services { it.loadLibrary() }.map { it.title }.toSet())
    }

    @Test
    fun playlistsAndFavoritesAreKeptAcrossARestart() {
        val music = root.resolve("music")
        tone(music.resolve("a.mp3"), "One", "A")
        tone(music.resolve("b.mp3"), "Two", "B")
        val tracks = services { it.importMusicPaths(listOf(music.toString())).tracks }
        // The tracks are reversed so the saved order differs from import order, and the equality
        // check below proves the order is kept.
        val playlist = Playlist("mix", "混合", "2 首 · 自建歌单", tracks.reversed(), 7)

        services {
            it.savePlaylists(listOf(playlist))
            it.setTrackFavorite(tracks.first().id, true)
        }

        // Whole-object equality, so every field and the track order must survive the restart.
        assertEquals(listOf(playlist), services { it.loadPlaylists() })
        assertTrue(services { it.loadLibrary() }.single { it.id == tracks.first().id }.isFavorite)
    }

    @Test
    fun aWholeLibraryExportCountsOnlyTheTracksWhoseAudioItWrote() {
        val music = root.resolve("music")
        tone(music.resolve("a.mp3"), "One", "A")
        tone(music.resolve("b.mp3"), "Two", "B")
        services { it.importMusicPaths(listOf(music.toString())) }
        // b.mp3 is deleted after import, so its audio cannot be written and it must not be
        // counted.
        Files.delete(music.resolve("b.mp3"))
        val home = System.getProperty("user.home")
        // user.home points at the temporary root during the export and is restored in finally, so
        // later tests see the real value.
        System.setProperty("user.home", root.toString())
        val report = try { services { it.exportSyncPackage(null) } } finally { System.setProperty("user.home", home) }
        assertEquals(1, report.trackCount)
        assertTrue(report.message.startsWith("已导出 1 首"), report.message)
    }

    @Test
    fun automaticDownloadsCountOnlyAPlainUnmeteredAnswerFromEveryConnectedDevice() {
        // The connected device answers plainly "no". The disconnected device's lines do not
        // prevent a true result.
        assertTrue(AutomaticDownloadNetwork.linuxUnmetered("GENERAL.STATE:100 (connected)\nGENERAL.METERED:no\nGENERAL.STATE:30 (disconnected)\n"))
        // An answer with "(guessed)" is not taken as unmetered.
        assertFalse(AutomaticDownloadNetwork.linuxUnmetered("GENERAL.STATE:100 (connected)\nGENERAL.METERED:no (guessed)\n"))
    }

    @Test
    fun aDamagedLibraryWithoutBackupIsAnErrorNotAnEmptyLibrary() {
        Files.createDirectories(data)
        data.resolve("library.json").writeText("{ not json")
        // An unreadable library.json with no backup throws IllegalStateException instead of
        // loading as an empty library.
        assertFailsWith<IllegalStateException> { services { it.loadLibrary() } }
    }
}
