/*
 * Runs single chat turns of JvmMusicAssistant against a scripted transport and a reflective
 * library. ScriptedTransport pops one prepared reply per request and keeps a copy of the messages
 * it was sent, so the test can inspect the request that carried the tool result. assistant builds
 * the assistant over a fresh temporary store and saves settings with one connection, whose key is
 * empty unless configured is true. The first test follows tool call, tool result and final reply;
 * the second shows that an unconfigured connection fails before any request is made.
 */
package com.velvonor.player.features

import com.velvonor.player.ai.AiReply
import com.velvonor.player.ai.MusicAiTransport
import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.AiProvider
import com.velvonor.player.model.AssistantUsage
import com.velvonor.player.model.MusicFeatureSettings
import com.velvonor.player.model.Playlist
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class AssistantChatTurnTest {
    /** Hands out the scripted replies in turn and keeps each request's messages. */
    private class ScriptedTransport(vararg replies: String) : MusicAiTransport {
        /**
         * removeFirst throws once the script runs out, so a turn that makes more requests than
         * scripted fails.
         */
        private val replies = ArrayDeque(replies.map(::JSONObject))
        val requests = mutableListOf<JSONArray>()

        override suspend fun complete(connection: AiConnection, messages: JSONArray, tools: JSONArray?, maxTokens: Int): AiReply {
            // Copies the messages through their string form, so later changes to the assistant's
            // array do not alter the recorded request.
            requests += JSONArray(messages.toString())
            return AiReply(replies.removeFirst(), AssistantUsage())
        }
    }

    /** A library of one playlist and no tracks; anything else the assistant asks for fails. */
    private val library = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MusicLibraryAccess::class.java)) { _, method, _ ->
        when (method.name) {
            "playlists" -> listOf(Playlist("p1", "夜跑", "", emptyList(), 1))
            "tracks" -> emptyList<Any>()
            "playingTrackId" -> null
            else -> throw UnsupportedOperationException(method.name)
        }
    } as MusicLibraryAccess

    private fun assistant(transport: MusicAiTransport, configured: Boolean): JvmMusicAssistant {
        val dir = Files.createTempDirectory("assistant-chat")
        return JvmMusicAssistant(MusicJsonStore(dir), dir.resolve("music"), library, client = transport).also {
            // Only the key differs between configured and unconfigured: configured false leaves it
            // empty.
            val connection = AiConnection(AiProvider.DeepSeek, "https://127.0.0.1:8443/v1", "stand-in", if (configured) "key" else "")
            runBlocking { it.saveSettings(MusicFeatureSettings(connections = listOf(connection), assistantProvider = AiProvider.DeepSeek)) }
        }
    }

    @Test
    fun `a turn runs the tool the model calls and keeps the reply`() = runBlocking {
        val transport = ScriptedTransport(
            """{"role":"assistant","content":"","tool_calls":[{"id":"c1","type":"function","function":{"name":"list_playlists","arguments":"{}"}}]}""",
            """{"role":"assistant","content":"你有 1 个歌单：**夜跑**"}""",
        )
        val assistant = assistant(transport, configured = true)

        assistant.chat("列出我的歌单")

        assertEquals(2, transport.requests.size)
        // The last message of the second request must be the tool result, tied to call id c1 and
        // holding the playlist name.
        val toolResult = transport.requests[1].let { it.getJSONObject(it.length() - 1) }
        assertEquals("tool", toolResult.getString("role"))
        assertEquals("c1", toolResult.getString("tool_call_id"))
        assertTrue("夜跑" in toolResult.getString("content"))
        val messages = assistant.state.value.messages
        // The last two stored messages are the user's text and the final answer, and the answer
        // records the connection's model name.
        assertEquals(listOf("user", "assistant"), messages.takeLast(2).map { it.role })
        assertEquals("列出我的歌单", messages[messages.size - 2].content)
        assertEquals("你有 1 个歌单：**夜跑**", messages.last().content)
        assertEquals("stand-in", messages.last().model)
    }

    @Test
    fun `a turn without a configured connection asks for one and calls no model`() = runBlocking {
        val transport = ScriptedTransport()
        val assistant = assistant(transport, configured = false)

        // chat throws IllegalStateException carrying the prompt to configure a model, and the
        // transport records no request.
        val error = assertFailsWith<IllegalStateException> { assistant.chat("你好") }

        assertEquals("请先配置音乐助手模型与 API Key", error.message)
        assertTrue(transport.requests.isEmpty())
    }
}
