/*
 * Declares web research for an AI connection: an availability check, a query search returning
 * JSON, and a fetch of one URL.
 */
package com.velvonor.player.ai

import com.velvonor.player.model.AiConnection
import org.json.JSONArray
import org.json.JSONObject

interface MusicWebResearch {
    fun available(connection: AiConnection): Boolean
    suspend fun search(connection: AiConnection, query: String, question: String): JSONArray?
    suspend fun fetch(connection: AiConnection, url: String): JSONObject?
}
