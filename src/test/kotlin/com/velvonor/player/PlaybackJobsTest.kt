/*
 * Runs PlaybackSession against real queue and state stores, with a PlatformServices that delegates
 * to a desktop instance. That instance records play and setPlaying calls instead of making sound
 * and fakes file availability. The tests cover moving through the queue, queue edits, missing-file
 * reports, restoring the last session, and the sleep timer with an injected clock. Playback work
 * runs on the Default-dispatcher scope, so tests wait on the recorded calls through awaitPlayed or
 * short polling loops.
 */
package com.velvonor.player

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import com.velvonor.player.application.ApplicationPreferences
import com.velvonor.player.application.PlaybackSession
import com.velvonor.player.data.PersistenceQueue
import com.velvonor.player.data.PlaybackModeWriter
import com.velvonor.player.model.DeepSeekConfig
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.RepeatMode
import com.velvonor.player.model.SleepTimerOption
import com.velvonor.player.model.Track
import com.velvonor.player.platform.DesktopPlatformServices
import com.velvonor.player.platform.PlatformServices
import com.velvonor.player.playback.PlaybackSleepTimer
import com.velvonor.player.playback.PlaybackSnapshot
import com.velvonor.player.playback.PlaybackStateStore
import java.util.Collections
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The playback jobs as App joins them: PlaybackSession over QueueSessionState and PlaybackStateStore,
 * with the desktop services on a temporary data folder and the audio output recorded.
 */
class PlaybackJobsTest {
    private val root = createTempDirectory("resonance-playback-jobs-")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val desktop = DesktopPlatformServices(root)
    /**
     * Both lists are synchronized because play and setPlaying run on scope threads while the test
     * thread reads the lists.
     */
    private val played = Collections.synchronizedList(mutableListOf<Pair<Track, List<Track>>>())
    private val playing = Collections.synchronizedList(mutableListOf<Boolean>())
    /**
     * audioFileAvailable returns this flag, so setting it to false makes every track count as
     * missing.
     */
    private var available = true
    /**
     * Every member not overridden here goes to the real desktop services.
     */
    private val services = object : PlatformServices by desktop {
        override fun play(track: Track, queue: List<Track>, shuffle: Boolean, repeatMode: RepeatMode) { played += track to queue }
        override fun setPlaying(isPlaying: Boolean) { playing += isPlaying }
        override suspend fun audioFileAvailable(track: Track) = available
        override suspend fun isAutoLoudnessEnabled() = false
    }
    /**
     * There are four tracks, t1 to t4, with seeds 1 to 4. Their source paths are never opened
     * because availability is faked.
     */
    private val library = (1..4).map { Track("t$it", "Song $it", "Artist", "Album", "3:00", it, sourceUri = "/music/$it.mp3") }
    private val persistence = PersistenceQueue(scope) { throw it }
    private val playback = PlaybackStateStore(services, scope) { throw it }
    private val customQueue = mutableStateOf<List<Track>?>(null)
    private val activePlaylistId = mutableStateOf<String?>(null)
    private val selectedPlaylistId = mutableStateOf("")
    private val importedTracks = mutableStateOf(library)
    /**
     * The queue state reads the library through derivedStateOf over importedTracks. With
     * customQueue null, playing uses the whole library as the queue, as the first test checks.
     */
    private val queueState = QueueSessionState(playback, customQueue, activePlaylistId, selectedPlaylistId, derivedStateOf { importedTracks.value })
    private val missing = mutableListOf<Track>()
    /**
     * Missing tracks are collected into the list for the third test. The ready and message
     * callbacks do nothing, and mode changes are written through the persistence queue.
     */
    private val session = PlaybackSession(
        services, scope, playback, persistence, PlaybackModeWriter(persistence) { writePlaybackMode(services, it) }, queueState,
        missing = { track, _, _ -> missing += track }, ready = {}, message = { _, _ -> },
    )

    @AfterTest
    fun cleanUp() {
        scope.cancel()
        desktop.close()
        root.toFile().deleteRecursively()
    }

    /**
     * This polls every 10 ms until at least count plays are recorded, then returns the id of the
     * latest one. After five seconds withTimeout throws and fails the test.
     */
    private fun awaitPlayed(count: Int) = runBlocking {
        withTimeout(5_000) { while (played.size < count) delay(10) }
        played.last().first.id
    }

    @Test
    fun playingMovesThroughTheQueueAndStopsAfterTheLastTrack() {
        session.startTrack(library[0])
        assertEquals("t1", awaitPlayed(1))
        assertEquals(library, played.last().second)
        assertNull(customQueue.value, "playing from the whole library keeps no custom queue")

        session.moveInQueue(1)
        assertEquals("t2", awaitPlayed(2))
        session.moveInQueue(-1)
        assertEquals("t1", awaitPlayed(3))

        // Starting t4, the last track, leaves the automatic advance nothing to move to.
        session.startTrack(library[3])
        awaitPlayed(4)
        // Earlier records are cleared so the check below sees only what the end-of-queue move
        // sends.
        playing.clear()
        // An automatic move past the end sends a single setPlaying(false), sets progress to 1 and
        // plays nothing new.
        session.moveInQueue(1, automatic = true)
        assertEquals(listOf(false), playing.toList())
        assertEquals(1f, playback.state.value.progress)

        playback.state.value = playback.state.value.copy(repeatMode = RepeatMode.One)
        session.moveInQueue(1, automatic = true)
        assertEquals("t4", awaitPlayed(5), "repeat one replays the track at its end")
    }

    @Test
    fun queueEditsPlayNextRemoveAndClearKeepWhatPlays() {
        session.startTrack(library[0])
        awaitPlayed(1)
        // Play-next inserts t3 right after the playing t1: t1, t2, t3, t4 becomes t1, t3, t2, t4.
        session.playNext(library[2])
        assertEquals(listOf("t1", "t3", "t2", "t4"), queueState.queue.map { it.id })
        // The track at index 3 (t4) moves to index 1, pushing t3 and t2 back one place.
        session.moveTrackInQueue(3, 1)
        assertEquals(listOf("t1", "t4", "t3", "t2"), queueState.queue.map { it.id })

        session.removeFromQueue(library[0])
        assertEquals("t4", awaitPlayed(2), "removing the playing track starts the one after it")
        // Clearing the queue keeps only the playing track, t4.
        session.clearQueue()
        assertEquals(listOf("t4"), queueState.queue.map { it.id })
    }

    @Test
    fun aMissingAudioFileIsReportedInsteadOfPlayed() {
        // The flag is set before startTrack, so t2 goes to the missing callback and play is never
        // called.
        available = false
        session.startTrack(library[1])
        runBlocking { withTimeout(5_000) { while (missing.isEmpty()) delay(10) } }
        assertEquals(listOf("t2"), missing.map { it.id })
        assertTrue(played.isEmpty())
    }

    @Test
    fun theLastSessionIsRestoredPausedAtItsPosition() = runBlocking {
        // The stored library, playlist p1 and snapshot describe the session to restore: current
        // track t3, queue t3 then t2, progress 0.5, from p1.
        desktop.library.save(library)
        desktop.savePlaylists(listOf(Playlist("p1", "Mix", "2 首", listOf(library[2], library[1]), 1)))
        desktop.savePlaybackSnapshot(PlaybackSnapshot("t3", listOf("t3", "t2"), 0.5f, "p1"))
        val imported = mutableStateOf(emptyList<Track>())
        val playlists = mutableStateOf(emptyList<Playlist>())
        val loading = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        scope.loadInitialState(
            services, playback, persistence, ApplicationPreferences(persistence, services, services), playback.state, imported, playlists,
            selectedPlaylistId, mutableStateOf(DeepSeekConfig()), mutableStateOf(""), customQueue, activePlaylistId, message, loading,
        )
        assertNull(message.value)
        assertFalse(loading.value)
        assertEquals(library.map { it.id }, imported.value.map { it.id })
        assertEquals("p1", selectedPlaylistId.value)
        assertEquals(listOf("t3", "t2"), customQueue.value?.map { it.id })
        // The test polls for the restored progress because it may arrive after loadInitialState
        // returns.
        withTimeout(5_000) { while (playback.state.value.progress != 0.5f) delay(10) }
        assertEquals("t3", playback.state.value.currentTrack?.id)
        assertFalse(playback.state.value.isPlaying)
    }

    @Test
    fun sleepTimerEndsPlaybackOnceAtTheDeadlineOrTheTrackEnd() {
        // The timer reads time only through the lambda, so changing now moves the clock without
        // waiting.
        var now = 0L
        var expired = 0
        val timer = PlaybackSleepTimer(scope, { expired++ }, { now })
        timer.set(SleepTimerOption.Minutes15)
        // At 14 of 15 minutes, tick reports no expiry and 60 seconds remain.
        now = 14 * 60_000L
        assertFalse(timer.tick())
        assertEquals(60, timer.state.value.remainingSeconds)
        assertFalse(timer.trackEnded(), "a timed option ignores track ends")
        now = 15 * 60_000L
        // The deadline fires once: the first tick at 15 minutes returns true, a second returns
        // false, and expired stays at 1.
        assertTrue(timer.tick())
        assertFalse(timer.tick())
        assertEquals(1, expired)

        // End-of-track mode fires on the first trackEnded only, then the option returns to Off, so
        // the second call is false.
        timer.set(SleepTimerOption.EndOfTrack)
        assertTrue(timer.trackEnded())
        assertFalse(timer.trackEnded())
        assertEquals(2, expired)
        assertEquals(SleepTimerOption.Off, timer.state.value.option)
    }
}
