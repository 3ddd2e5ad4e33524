/*
 * Reports progress with the URL cut to 240 characters, then fetches the full URL and returns the
 * result as text.
 */
package com.velvonor.player.features

import com.velvonor.player.model.AiConnection
import com.velvonor.player.model.ImportProgress
import org.json.JSONObject

internal suspend fun webFetchResult(assistant: JvmMusicAssistant, args: JSONObject, activeConnection: AiConnection): String {
            assistant.status(ImportProgress("读取网页", args.getString("url").take(240)))
            return assistant.webResearch.fetch(activeConnection, args.getString("url")).toString()
        }
