/*
 * Runs the library import and delete jobs end to end on real files. ffmpeg generates two
 * one-second tagged tones, runMusicImport imports their folder, and deleteTrackAndRefresh then
 * removes one track. State is passed as separate mutableStateOf holders, and the test checks each
 * holder after each job, then reads the saved playlists back from disk. ffmpeg must be on the
 * PATH.
 */
package com.velvonor.player

import androidx.compose.runtime.mutableStateOf
import com.velvonor.player.application.LibraryImportUseCase
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.platform.DesktopPlatformServices
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The library jobs as App runs them: import through runMusicImport, then delete a track. */
class LibraryJobsTest {
    /**
     * The data folder sits under the same temporary root as the generated music, so one recursive
     * delete removes both.
     */
    private val root = createTempDirectory("resonance-library-jobs-")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val services = DesktopPlatformServices(root.resolve("data"))
    /**
     * The handler rethrows any persistence error instead of swallowing it.
     */
    private val persistence = PersistenceQueue(scope) { throw it }

    /**
     * The scope is cancelled first, so no queued job is still running when the services close and
     * their files are deleted.
     */
    @AfterTest
    fun cleanUp() {
        scope.cancel()
        services.close()
        root.toFile().deleteRecursively()
    }

    /**
     * ffmpeg writes a 330 Hz sine tone, one second long, to the target file with the given title
     * and artist tags. -y overwrites an existing file and -nostdin stops ffmpeg from reading
     * input. Stderr is merged into stdout, so a non-zero exit fails check with ffmpeg's own output
     * as the message.
     */
    private fun tone(target: Path, title: String) {
        Files.createDirectories(target.parent)
        val process = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=330:duration=1",
            "-metadata", "title=$title", "-metadata", "artist=Band", target.toString(),
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    }

    @Test
    fun anImportedFolderShowsInTheLibraryAndPlaylistsFollowItThenADeleteLeavesBoth() = runBlocking {
        val music = root.resolve("music")
        tone(music.resolve("a.mp3"), "Dawn")
        tone(music.resolve("b.mp3"), "Dusk")
        // A playlist made before the import holds "Dawn" under an id of its own.
        val older = Track("old-dawn", "Dawn.mp3", "Band", "Album", "0:01", 7)
        val playlists = mutableStateOf(listOf(Playlist("p", "Mix", "1 首", listOf(older), 1)))
        val imported = mutableStateOf(emptyList<Track>())
        val busy = mutableStateOf(false)
        val destination = mutableStateOf(LibraryDestination.Import)
        val message = mutableStateOf<String?>(null)
        // The folder path goes in as the only requested URI. The busy, destination and message
        // holders are read afterwards to confirm the import finished, switched to the library and
        // reported two tracks.
        runMusicImport(
            LibraryImportUseCase(services, persistence), busy, mutableStateOf(null), playlists, imported, persistence, services,
            mutableStateOf(true), destination, message, requestedUris = listOf(music.toString()),
        )
        assertEquals(setOf("Dawn", "Dusk"), imported.value.map { it.title }.toSet())
        assertEquals("导入 2 首", message.value)
        assertEquals(LibraryDestination.Library, destination.value)
        assertFalse(busy.value)
        val dawn = imported.value.single { it.title == "Dawn" }
        assertEquals(listOf(dawn.id), playlists.value.single().tracks.map { it.id }, "the playlist entry now points at the imported track")

        // Dawn is both the current and the playing track, so deleting it must also clear the
        // player.
        val player = mutableStateOf(PlayerState(currentTrack = dawn, isPlaying = true))
        val queue = mutableStateOf<List<Track>?>(imported.value)
        // One delete has to update four holders: the library, the queue, the playlist and the
        // player.
        deleteTrackAndRefresh(dawn, services, player, message, queue, playlists, imported, persistence, busy)
        assertEquals(listOf("Dusk"), imported.value.map { it.title })
        assertEquals(listOf("Dusk"), queue.value?.map { it.title })
        assertEquals(emptyList(), playlists.value.single().tracks)
        assertEquals(null, player.value.currentTrack)
        // An empty job goes through the persistence queue before the stored playlists are loaded
        // from disk.
        persistence.run { }
        assertEquals(emptyList(), services.loadPlaylists().single().tracks)
    }
}
