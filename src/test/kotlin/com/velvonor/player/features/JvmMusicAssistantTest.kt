/*
 * Exercises JvmMusicAssistant end to end with an InMemoryLibrary, a scripted model and a
 * credential vault under the test's temporary directory. assistant wires the store, music folder,
 * vault encrypt and decrypt, model, cover source and a web research that is never available, so
 * each test controls every outside answer. configure saves one connection as the assistant
 * provider, and tests that chat call it first. The tests cover tool rounds and usage counting,
 * gating of the delete tool, the session lifecycle, encrypted settings, retrying from the task
 * journal and cleanup of saved downloads.
 */
package com.velvonor.player.features

import com.velvonor.player.ai.AiReply
import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.ai.MusicWebResearch
import com.velvonor.player.enrich.AlbumCover
import com.velvonor.player.enrich.MusicArtworkSource
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.AssistantUsage
import com.velvonor.player.model.AudioFileInfo
import com.velvonor.player.model.DeleteTrackReport
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.MusicTaskOutcome
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.SongRequest
import com.velvonor.player.model.Track
import com.velvonor.player.model.VideoImportRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.io.TempDir

class JvmMusicAssistantTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The settings test searches the raw stored JSON for this key, which must not appear there.
     */
    private val connection = AiConnection(AiProvider.DeepSeek, "https://ai.test/v1", "test-model", "sk-secret-key")


    /** Answers each request with the next scripted assistant message and keeps what it was sent. */
    private class ScriptedModel(vararg replies: JSONObject) : MusicAiTransport {
        // Every reply reports usage 100, 0, 20, and the token total asserted in the first test
        // depends on these numbers.
        val replies = ArrayDeque(replies.toList())
        val requests = mutableListOf<Pair<JSONArray, JSONArray?>>()
        override suspend fun complete(connection: AiConnection, messages: JSONArray, tools: JSONArray?, maxTokens: Int): AiReply {
            requests += JSONArray(messages.toString()) to tools
            return AiReply(replies.removeFirst(), AssistantUsage(100, 0, 20))
        }
    }

    /**
     * Reports no web access and returns null for every search and fetch.
     */
    private val noWeb = object : MusicWebResearch {
        override fun available(connection: AiConnection) = false
        override suspend fun search(connection: AiConnection, query: String, question: String): JSONArray? = null
        override suspend fun fetch(connection: AiConnection, url: String): JSONObject? = null
    }

    private fun assistant(
        library: MusicLibraryAccess,
        model: MusicAiTransport = ScriptedModel(),
        artwork: MusicArtworkSource = object : MusicArtworkSource {
            override suspend fun find(song: SongRequest, force: Boolean): AlbumCover? = null
        },
    ): JvmMusicAssistant {
        // The vault lives under dir, so a second assistant built in the same test decrypts with
        // the same credentials.
        val vault = DesktopCredentialVault(dir.resolve("credentials"))
        return JvmMusicAssistant(
            MusicJsonStore(dir.resolve("assistant")), dir.resolve("music"), library,
            encrypt = vault::encrypt, decrypt = vault::decrypt, client = model, artworkSource = artwork, webResearch = noWeb,
        )
    }

    private suspend fun JvmMusicAssistant.configure() =
        saveSettings(MusicFeatureSettings(connections = listOf(connection), assistantProvider = AiProvider.DeepSeek))

    /**
     * An assistant message with null content and one function call with id call-1; the arguments
     * are sent as a JSON string, as in the chat-completions format.
     */
    private fun toolCall(name: String, arguments: JSONObject) = JSONObject().put("role", "assistant").put("content", JSONObject.NULL)
        .put("tool_calls", JSONArray().put(JSONObject().put("id", "call-1").put("type", "function")
            .put("function", JSONObject().put("name", name).put("arguments", arguments.toString()))))

    private fun text(content: String) = JSONObject().put("role", "assistant").put("content", content)

    @Test
    fun chatTurnRunsALibraryToolAndStoresTheReplyInTheSession() = runBlocking {
        val song = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29", 1)
        val library = InMemoryLibrary(listOf(song), listOf(Playlist("p1", "晨跑", "1 首", listOf(song), 2)))
        val model = ScriptedModel(toolCall("list_playlists", JSONObject()), text("你有一个歌单：晨跑。"))
        val assistant = assistant(library, model)
        assistant.configure()

        assistant.chat("我有哪些歌单？")

        assertEquals(2, model.requests.size)
        val offered = model.requests.first().second!!
        // The first request must offer list_playlists among its tools.
        assertTrue((0 until offered.length()).any { offered.getJSONObject(it).getJSONObject("function").getString("name") == "list_playlists" })
        // The tool's result goes back to the model in the second request.
        val toolMessage = model.requests[1].first.let { messages -> (0 until messages.length()).map(messages::getJSONObject).single { it.optString("role") == "tool" } }
        assertEquals("call-1", toolMessage.getString("tool_call_id"))
        assertTrue("晨跑" in toolMessage.getString("content"))
        val messages = assistant.state.value.messages
        assertEquals(listOf("user" to "我有哪些歌单？", "assistant" to "你有一个歌单：晨跑。"), messages.map { it.role to it.content })
        assertEquals("test-model", messages.last().model)
        // Input plus output comes to 120 per request, and there are two requests, which gives 240.
        assertEquals(240L, assistant.state.value.usage.inputTokens + assistant.state.value.usage.outputTokens)
    }

    @Test
    fun deletingTracksIsOnlyOfferedWhenTheMessageAsksForIt() = runBlocking {
        val song = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29", 1)
        // The model asks to delete t1 even though the user only asks how deleting works.
        val model = ScriptedModel(toolCall("delete_tracks", JSONObject().put("ids", JSONArray().put("t1"))), text("好的。"))
        val assistant = assistant(InMemoryLibrary(listOf(song)), model)
        assistant.configure()

        assistant.chat("怎么删除这首歌？")

        val toolMessage = model.requests[1].first.let { messages -> (0 until messages.length()).map(messages::getJSONObject).single { it.optString("role") == "tool" } }
        // The tool result carries an error and no deletion is queued, so the call was refused
        // rather than staged.
        assertTrue("error" in toolMessage.getString("content"))
        assertEquals(null, assistant.state.value.pendingAudioDeletion)
    }

    @Test
    fun sessionsAreCreatedSwitchedAndDeleted() = runBlocking {
        val model = ScriptedModel(text("第一次回答"), text("第二次回答"))
        val assistant = assistant(InMemoryLibrary(), model)
        assistant.configure()
        assistant.chat("你好")
        val first = assistant.state.value.currentSessionId

        // createSession switches to the new session at once, and that session has no messages.
        val second = assistant.createSession("周末歌单")
        assertEquals(second, assistant.state.value.currentSessionId)
        assertTrue(assistant.state.value.messages.isEmpty())
        assistant.chat("推荐几首歌")
        // A session named at creation keeps its name; the messages stay with it.
        val named = assistant.state.value.sessions.single { it.id == second }
        // The title and the message contents are compared together as one pair.
        assertEquals("周末歌单" to listOf("推荐几首歌", "第二次回答"), named.title to named.messages.map { it.content })

        assistant.switchSession(first)
        assertEquals(listOf("你好", "第一次回答"), assistant.state.value.messages.map { it.content })

        assistant.deleteSession(second)
        assertEquals(listOf(first), assistant.state.value.sessions.map { it.id })
        assistant.deleteSession(first)
        // Deleting the last session leaves a fresh empty one.
        assertEquals(1, assistant.state.value.sessions.size)
        assertTrue(assistant.state.value.messages.isEmpty())
    }

    @Test
    fun settingsAreReloadedWithTheKeyStoredEncrypted() = runBlocking {
        assistant(InMemoryLibrary()).configure()

        // Reads the raw settings file under the assistant store to check that the key text is
        // absent.
        val stored = Files.readString(dir.resolve("assistant").resolve("music-assistant.json"))
        assertFalse("sk-secret-key" in stored)
        // A second assistant over the same directories must decrypt the key back, so the reloaded
        // connection equals the original.
        val reloaded = assistant(InMemoryLibrary()).settings()
        assertEquals(connection, reloaded.connections.single())
    }

    @Test
    fun aFailedCoverStepIsRetriedFromTheJournal() = runBlocking {
        // Empty album, so a matched cover is also expected to fill the album.
        val song = Track("t1", "晴天", "周杰伦", "", "4:29", 1)
        val library = InMemoryLibrary(listOf(song))
        // Any bytes will do, because only the file's path is compared.
        val cover = Files.createDirectories(dir.resolve("covers")).resolve("qingtian.jpg").also { Files.write(it, byteArrayOf(1, 2, 3)) }
        // find reads found on every call, so setting it later changes what the retry sees.
        var found: AlbumCover? = null
        val assistant = assistant(library, artwork = object : MusicArtworkSource {
            override suspend fun find(song: SongRequest, force: Boolean) = found
        })

        // With no cover found, matchCover throws and the journal records a failed task of kind
        // cover.
        assertFailsWith<IllegalStateException> { assistant.matchCover(song) }
        val failed = assistant.state.value.tasks.single { it.kind == "cover" }
        assertEquals(MusicTaskOutcome.Failed, failed.outcome)

        found = AlbumCover(cover, "叶惠美", "测试目录")
        // retryTask reruns the failed step by id; afterwards that task reads Completed, and the
        // track's cover, album and cover origin are updated.
        assistant.retryTask(failed.id)

        assertEquals(cover.toString(), library.tracks.single().artworkPath)
        assertEquals("叶惠美", library.tracks.single().album)
        assertEquals(MusicTaskOutcome.Completed, assistant.state.value.tasks.single { it.id == failed.id }.outcome)
        assertEquals("测试目录", assistant.state.value.origins.getValue("t1").coverSource)
    }

    @Test
    fun aSavedDownloadIsReleasedWhenChosenAndItsStaleRecordThenCleared() = runBlocking {
        val file = Files.createDirectories(dir.resolve("music")).resolve("a.mp3").also { Files.write(it, ByteArray(4096)) }
        val song = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29", 1, isFavorite = true, sourceUri = file.toString())
        // Seeds the store with an owned-audio record for t1, marked permanent, that points at a
        // 4096-byte file in the music folder.
        MusicJsonStore(dir.resolve("assistant")).update { root ->
            root.put("ownedAudio", JSONObject().put("t1", JSONObject().put("path", file.toString()).put("track", MusicFeatureCodec.track(song)).put("permanent", true)))
        }
        val assistant = assistant(InMemoryLibrary(listOf(song)))

        // includeSaved lets cleanup remove the permanent file, and exactly one file is deleted.
        assertEquals(1, assistant.cleanupDownloads(listOf("t1"), includeSaved = true).deletedFiles)
        assertFalse(Files.exists(file))
        // The record outlives the file and reports zero bytes.
        assertEquals(0L, assistant.storageReport().entries.single().bytes)

        // A second cleanup finds the file gone and drops the stale record, leaving the report
        // empty.
        assistant.cleanupDownloads(listOf("t1"), includeSaved = true)
        assertTrue(assistant.storageReport().entries.isEmpty())
    }
}
