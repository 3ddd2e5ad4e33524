package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.ImportProgress
import org.json.JSONObject

internal suspend fun webSearchResult(assistant: JvmMusicAssistant, args: JSONObject, activeConnection: AiConnection, message: String): String {
            // Reports progress with the query cut to 160 characters, then searches with the full
            // query and the message. A missing "query" makes getString throw JSONException before
            // any status is shown.
            assistant.status(ImportProgress("搜索网页", args.getString("query").take(160)))
            return assistant.webResearch.search(
                activeConnection,
                args.getString("query"),
                message
            ).toString()
        }
