/*
 * Drives DesktopAudioPlayer end to end with WAV sine files rendered by ffmpeg. The backend decodes
 * through FfmpegJavaSoundBackend but writes PCM into a shared buffer at real-time pace. Player
 * callbacks append to thread-safe lists and release a semaphore on each end. Each test starts
 * playback, waits on the semaphore with a timeout, then checks endings, progress, playing-state
 * changes, errors or the peak of the written samples. Listening stats go to a temporary directory,
 * which cleanUp releases before deleting it.
 */
package com.velvonor.player.platform

import com.velvonor.player.audio.DesktopAudioBackend
import com.velvonor.player.audio.FfmpegExecutable
import com.velvonor.player.audio.FfmpegJavaSoundBackend
import com.velvonor.player.audio.PcmOutput
import com.velvonor.player.model.Track
import com.velvonor.player.playback.ListeningStatsRepository
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.io.path.deleteRecursively
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Decodes sines that ffmpeg makes with the real decoder; the output is a stand-in line that keeps
 * what is written and plays it in real time, so no sound device is needed.
 */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class DesktopAudioPlayerTest {
    private val dir = Files.createTempDirectory("resonance-player-test")
    private val written = ByteArrayOutputStream()
    /**
     * Starts at zero and gets one permit per onEnded, so each tryAcquire waits for the next end.
     */
    private val ended = Semaphore(0)
    /**
     * Thread-safe lists, because the test thread reads them while playback is running.
     */
    private val endings = CopyOnWriteArrayList<String?>()
    private val progress = CopyOnWriteArrayList<Float>()
    private val errors = CopyOnWriteArrayList<PlaybackIssue>()
    private val playing = CopyOnWriteArrayList<Boolean>()

    private val backend = object : DesktopAudioBackend {
        private val decoder = FfmpegJavaSoundBackend()
        override fun decode(track: Track, offset: Double, speed: Double) = decoder.decode(track, offset, speed)
        override fun output() = object : PcmOutput {
            private var frames = 0L
            // Reports a fixed 19,200 bytes of room regardless of what has been written.
            override val available get() = 19_200
            override val framePosition get() = frames
            override fun start() {}
            override fun stop() {}
            // The sleep is length / 192 ms and each frame is 4 bytes. So 1 s of 48 kHz audio,
            // 192,000 bytes, takes about a second to write, and framePosition moves at the same
            // pace.
            override fun write(bytes: ByteArray, offset: Int, length: Int): Int {
                // written is also read by peak() and reset from the test thread, hence the lock.
                synchronized(written) { written.write(bytes, offset, length) }
                Thread.sleep(length / 192L)
                frames += length / 4
                return length
            }
            override fun close() {}
        }
    }

    private val player: DesktopAudioPlayer = DesktopAudioPlayer(
        onEnded = { endings += player.snapshot().currentTrack?.id; ended.release() },
        onProgress = { progress += it },
        onPlayingChanged = { playing += it },
        onBufferingChanged = {},
        onError = { errors += it },
        stats = ListeningStatsRepository.get(dir).recorder(),
        audio = backend,
    )

    private fun sine(id: String, seconds: Int): Track {
        val file = dir.resolve("$id.wav")
        val process = ProcessBuilder(
            FfmpegExecutable.locate(), "-hide_banner", "-loglevel", "error", "-f", "lavfi",
            "-i", "sine=frequency=440:sample_rate=48000:duration=$seconds", file.toString(),
        ).inheritIO().start()
        assertEquals(0, process.waitFor())
        // durationText is "0:0" followed by the seconds, which gives a valid text only for
        // single-digit lengths.
        return Track(id, id, "测试", "测试", "0:0$seconds", 0, sourceUri = file.toUri().toString())
    }

    private fun peak(): Int {
        // Reads the buffer as little-endian 16-bit samples and returns the largest magnitude.
        val samples = synchronized(written) { ByteBuffer.wrap(written.toByteArray()) }.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return (0 until samples.limit()).maxOf { abs(samples[it].toInt()) }
    }

    @AfterTest
    fun cleanUp() {
        // Closes the player first, so it no longer writes stats or reads files when they are
        // released and deleted.
        player.close()
        runBlocking { ListeningStatsRepository.release(dir) }
        dir.deleteRecursively()
    }

    @Test
    fun playReachesTheEndWithProgressOnTheWay() {
        player.play(sine("a", 1))
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS))
        assertEquals(emptyList(), errors)
        // Progress never goes down, and at least one report falls between 0.1 and 0.9, so progress
        // is sent during play and not only at the end.
        assertTrue(progress.zipWithNext().all { (a, b) -> a <= b } && progress.any { it in 0.1f..0.9f }, "$progress")
        assertEquals(1f, progress.last())
        assertEquals(1f, player.snapshot().progress)
    }

    @Test
    fun aSecondPlaySupersedesTheFirst() {
        player.play(sine("long", 3))
        Thread.sleep(500)
        // Each play gets a new request id, which the next assertion checks.
        val first = player.currentRequestId
        player.play(sine("short", 1))
        assertTrue(first != player.currentRequestId)
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS))
        // The first track would have ended by now had it not been cancelled.
        Thread.sleep(2_500)
        assertEquals(listOf<String?>("short"), endings)
        assertEquals(emptyList(), errors)
    }

    @Test
    fun switchingTrackWhilePlayingKeepsPlaying() {
        // As PlaybackSession switches: the program pauses, then plays the next track a little later.
        player.play(sine("first", 3))
        Thread.sleep(500)
        player.setPlaying(false)
        Thread.sleep(300)
        player.play(sine("next", 1))
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS))
        // Only two true reports appear: the requested pause is not reported as false, and the next
        // play reports true again.
        assertEquals(listOf(true, true), playing.toList(), "the asked-for pause is not reported as the player's own")
    }

    @Test
    fun gainChangesTheSamplesWritten() {
        player.play(sine("plain", 1))
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS))
        val plain = peak()
        synchronized(written) { written.reset() }
        player.setTrackGain(-6f)
        // -6 dB of gain scales amplitude by 10^(-6/20), about 0.501, so the new peak must be
        // within 3 percent of half the plain peak.
        player.play(sine("quiet", 1))
        assertTrue(ended.tryAcquire(10, TimeUnit.SECONDS))
        assertEquals(listOf<String?>("plain", "quiet"), endings)
        assertTrue(abs(peak() - plain / 2.0) < plain * 0.03, "${peak()} vs $plain")
    }
}
