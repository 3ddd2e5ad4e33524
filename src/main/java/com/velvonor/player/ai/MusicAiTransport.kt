/*
 * Declares a suspending completion that sends JSON messages and optional tools over an AI
 * connection; the reply is nullable.
 */
package com.velvonor.player.ai

import com.velvonor.player.model.AiConnection
import org.json.JSONArray

interface MusicAiTransport {
    suspend fun complete(
        connection: AiConnection,
        messages: JSONArray,
        tools: JSONArray? = null,
        maxTokens: Int = 3000
    ): AiReply?
}
