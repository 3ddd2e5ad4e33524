/*
 * Drives LyricsSession over DesktopPlatformServices, pointing the services at a lyrics service
 * through the resonance.lrclib system property and collecting every state the session publishes
 * into shown. services sets that property before it builds the services, so the address is in
 * place before DesktopPlatformServices is constructed. It then runs the block inside runBlocking
 * and closes the services even when the block fails. Tests read shown in order: Loading first,
 * then Ready, Unavailable or Idle. The first test runs services twice over the same data folder,
 * so the second run sees what the first one saved on disk.
 */
package com.velvonor.player.application

import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.Track
import com.velvonor.player.platform.DesktopPlatformServices
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import standin.LyricsServiceStandIn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The lyrics pane's session over the desktop services, with the LRCLIB stand-in as the service. */
class LyricsSessionTest {
    @TempDir
    lateinit var dir: Path

    private val local = Track("local-1", "晨光", "测试歌手", "本地专辑", "0:40", 0, sourceUri = "/music/chenguang.mp3")
    private val online = Track("local-2", "夜航", "远方乐队", "夜", "0:40", 0, sourceUri = "/music/yehang.mp3")
    /**
     * Every state the session callback publishes, in order; a test that runs services twice keeps
     * counting across both runs until it clears the list.
     */
    private val shown = mutableListOf<LyricsUiState>()

    @AfterTest
    fun forgetService() {
        // Clears the address after each test so that a later test in the same JVM does not reach a
        // service set here.
        System.clearProperty("resonance.lrclib")
    }

    private fun folder(name: String, vararg files: Pair<String, String>): Path =
        dir.resolve(name).also { folder -> Files.createDirectories(folder); files.forEach { (file, text) -> Files.writeString(folder.resolve(file), text) } }

    /** Runs the block on services over one data folder, asking the given lyrics service. */
    private fun <T> services(address: String, block: suspend (DesktopPlatformServices, LyricsSession) -> T): T {
        System.setProperty("resonance.lrclib", address)
        val services = DesktopPlatformServices(dir.resolve("data"))
        return try { runBlocking { block(services, LyricsSession(services) { shown += it }) } } finally { services.close() }
    }

    /**
     * Binds port 0 to get a free loopback port and closes the socket at once, so the returned
     * address names a port where nothing listens and requests fail to connect.
     */
    private fun deadService(): String = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @Test
    fun folderAndServiceLyricsAreShownAndASavedOffsetOutlivesARestart() {
        val server = LyricsServiceStandIn.start(folder("service", "远方乐队 - 夜航.lrc" to "[00:01.00]灯塔在远方\n[00:05.00]海风轻轻唱\n"))
        val address = "http://127.0.0.1:${server.address.port}"
        // saved is the value returned by saveLyricOffset, the block's last expression; the run
        // after the restart compares its lines.
        val saved = services(address) { services, session ->
            services.saveCustomLyricsFolder(folder("mine", "chenguang.lrc" to "[00:00.50]晨光初现\n[00:04.00]风吹过山岗\n").toString())
            session.load(local)
            assertEquals(LyricsUiState.Loading, shown[0])
            val fromFolder = assertIs<LyricsUiState.Ready>(shown[1]).lyrics
            assertEquals("本地歌词 · chenguang.lrc", fromFolder.sourceName)
            assertEquals(listOf(500L, 4_000L), fromFolder.lines.map { it.timestampMs })

            session.load(online)
            val fromService = assertIs<LyricsUiState.Ready>(shown.last()).lyrics
            assertEquals("LRCLIB", fromService.sourceName)
            assertTrue(fromService.synchronized)
            // What the lyrics pane's offset buttons do: save, then show the result.
            services.musicAssistant.saveLyricOffset(online, fromService, 500).also { session.accept(online.id, it) }
        }
        // Stopped once the first run has closed its services, so the second run can only answer
        // from what the first left in the data folder.
        server.stop(0)
        assertEquals(500, assertIs<LyricsUiState.Ready>(shown.last()).lyrics.offsetMs)

        // After a restart, with the service gone, the cache answers with the offset kept.
        shown.clear()
        // Fresh services over the same data folder, with an address where nothing listens, act as
        // a restart with no network.
        services(deadService()) { _, session -> session.load(online) }
        val again = assertIs<LyricsUiState.Ready>(shown.last()).lyrics
        assertTrue(again.cached)
        assertEquals(saved.lines, again.lines)
        assertEquals(500, again.offsetMs)
    }

    @Test
    fun aSongNeitherTheServiceNorTheSourcesKnowIsNotFound() {
        val server = LyricsServiceStandIn.start(folder("service", "别人 - 别的歌.lrc" to "[00:01.00]a\n"))
        try {
            services("http://127.0.0.1:${server.address.port}") { _, session -> session.load(online) }
        } finally {
            server.stop(0)
        }
        // The service answers but knows only another artist's song, so the session ends in
        // Unavailable with the not-found message.
        assertEquals("已查询歌词库和可用歌源，暂未找到匹配此歌手与版本的歌词", assertIs<LyricsUiState.Unavailable>(shown.last()).message)
    }

    @Test
    fun anUnreachableServiceOffersARetryAndATrackWithoutAudioShowsNothing() {
        services(deadService()) { _, session ->
            session.load(online)
            val failed = assertIs<LyricsUiState.Unavailable>(shown.last())
            assertEquals("歌词查询未完成，请检查网络后重试", failed.message)
            assertTrue(failed.retryable)
            // Clearing sourceUri turns the same track into one without audio, and the session then
            // publishes Idle instead of a result.
            session.load(online.copy(sourceUri = null))
            assertEquals(LyricsUiState.Idle, shown.last())
        }
    }
}
